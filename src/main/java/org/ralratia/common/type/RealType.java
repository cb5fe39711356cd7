/*
 * Describes objects exposing a reflection Type that callers may read and replace.
 */
package org.ralratia.common.type;

import java.lang.reflect.Type;

public interface RealType {
    Type getType();
    void setType(Type type);
}

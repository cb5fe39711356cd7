/*
 * Looks up the @Execute annotation on greet and the annotation on its String parameter. Builds
 * keys from a string value, from a class and from that annotation, prints them, and compares a
 * value key's type composer with the class key's composer. Then it stores a value under the
 * annotation key in a concurrent soft map and prints the results of the standard ConcurrentMap
 * calls on it.
 */
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentMap;

import org.ralratia.common.Key;
import org.ralratia.common.KeyGen;
import org.ralratia.common.MapFactory;
import org.ralratia.common.annotation.Execute;
import org.ralratia.common.annotation.Value;

/**
 * Builds keys from a value, a class and an annotation, and uses a soft map.
 */
public class Example {
	@Execute("greet")
	public void greet(@Value String name) {
	}

	public static void main(String[] args) throws Exception {
		final Method method = Example.class.getMethod("greet", String.class);
		final Execute execute = method.getAnnotation(Execute.class);
		// Takes the first annotation of the first parameter, and the cast expects it to be @Value.
		final Value value = (Value) method.getParameterAnnotations()[0][0];

		final Key<String> valueKey = KeyGen.getKey("door");
		final Key<String> classKey = KeyGen.getKey(String.class);
		final Key<Execute> annotationKey = KeyGen.getKey(execute);
		System.out.println("value key:      " + valueKey);
		System.out.println("class key:      " + classKey);
		System.out.println("annotation key: " + annotationKey);
		System.out.println("@Value key type: " + KeyGen.getKey(value).getType());
		System.out.println("value key's type composer is the class key's composer: "
				+ valueKey.getComposer().getTypeComposer().equals(classKey.getComposer()));

		final ConcurrentMap<Key<?>, String> map = MapFactory.createConcurrentSoftMap();
		map.put(annotationKey, "runs " + execute.value());
		// A key built again from the same annotation is equal to annotationKey, so this lookup
		// finds "runs greet".
		System.out.println("get:          " + map.get(KeyGen.getKey(execute)));
		// The key is already present, so putIfAbsent returns "runs greet" and leaves the entry
		// unchanged.
		System.out.println("putIfAbsent:  " + map.putIfAbsent(annotationKey, "ignored"));
		System.out.println("replace:      " + map.replace(annotationKey, "runs again"));
		System.out.println("remove:       " + map.remove(annotationKey));
		// The remove above emptied the map, so this prints 0.
		System.out.println("size:         " + map.size());
	}
}

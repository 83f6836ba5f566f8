/*
 * Appends a short identity label for an object to the caller's StringBuilder. The label is the
 * class's simple name, an opening brace and the identity hash in hex, or just "null".
 */
package app.logging;

/**
 *  A static class holder containing a helper method for formatting and outputting object instances
 */
public class ObjectFormatter {

    public static void appendIdentity(Object o, StringBuilder sb) {
        String id;
        if (o == null) {
            id = "null";
        } else {
            String name = o.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the binary name after its last dot
            // is used instead, for example "Outer$1".
            if ((name == null) || name.length() <= 0) {
                name = o.getClass().getName();
                int idx = name.lastIndexOf('.');
                if (idx > 0) {
                    name = name.substring(idx + 1);
                }
            }
            sb.append(name);
            sb.append('{');
            id = Integer.toHexString(System.identityHashCode(o));
        }
        sb.append(id);
    }
}

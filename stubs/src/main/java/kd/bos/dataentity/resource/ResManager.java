package kd.bos.dataentity.resource;

/**
 * Stand-in for the host's resource manager: returns the given text, with {0}, {1}, ... filled
 * from the arguments.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}

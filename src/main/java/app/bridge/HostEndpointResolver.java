/*
 * Turns a user-entered host and optional port into a ResolvedUrl holding the scheme, host, port
 * and base URL. resolve is the only method. It cleans the input, takes any numeric port written
 * after the host, then picks the scheme. Port 443 always gives https. Otherwise local-looking
 * hosts get http and every other host gets https. An empty port then defaults to 443 or 80.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Regex;
import text.StringUtils;

public abstract class HostEndpointResolver {
    public static final String SERVICE_HOST = "service-host.example";

    public static final Regex ipv4Regex = new Regex("^\\d{1,3}(\\.\\d{1,3}){3}$");

    // Builds the base URL from a host and an optional port; local hosts default to http
    public static ResolvedUrl resolve(String str, String str2) {
        String str3;
        String str4;
        String obj = StringUtils.trim(str).toString();
        Intrinsics.checkNotNullParameter(obj, "<this>");
        if (obj.endsWith("/")) {
            obj = obj.substring(0, obj.length() - "/".length());
            Intrinsics.checkNotNullExpressionValue(obj, "substring(...)");
        }
        String obj2 = StringUtils.trim(str2).toString();
        if (StringUtils.startsWith(obj, "http://")) {
            obj = StringUtils.removePrefix(obj, "http://");
        }
        if (StringUtils.startsWith(obj, "https://")) {
            obj = StringUtils.removePrefix(obj, "https://");
        }
        // A numeric ":port" suffix on the host overrides the given port
        int indexOf = obj.indexOf(':', 0);
        // A ']' anywhere skips port splitting, which leaves bracketed IPv6 literals whole. The
        // suffix must be all digits: "host:8080" becomes host "host" and port "8080", while
        // "host:80a" is left unchanged.
        if (indexOf > 0 && obj.indexOf(']', 0) < 0) {
            String substring = obj.substring(indexOf + 1);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            if (substring.length() > 0) {
                int i = 0;
                while (true) {
                    if (i < substring.length()) {
                        if (!Character.isDigit(substring.charAt(i))) {
                            break;
                        }
                        i++;
                    } else {
                        String substring2 = obj.substring(0, indexOf);
                        Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
                        obj2 = substring;
                        obj = substring2;
                        break;
                    }
                }
            }
        }
        if (StringUtils.contains(obj, SERVICE_HOST, false) && (obj2.length() == 0 || obj2.equals("3000"))) {
            obj2 = "443";
        }
        boolean useHttps;
        if (Intrinsics.areEqual(obj2, "443")) {
            useHttps = true;
        } else {
            String obj3 = StringUtils.trim(obj).toString();
            boolean isLocal = obj3.length() == 0 || obj3.equals("localhost") || obj3.equals("127.0.0.1") || obj3.equals("10.0.2.2") || obj3.endsWith(".local") || obj3.endsWith(".lan") || ipv4Regex.matches(obj3);
            useHttps = !isLocal;
        }
        str3 = useHttps ? "https" : "http";
        if (obj2.length() == 0) {
            obj2 = useHttps ? "443" : "80";
        }
        str4 = (obj2.equals("443") && useHttps) ? "" : ":".concat(obj2);
        return new ResolvedUrl(str3, obj, obj2, str3 + "://" + obj + str4);
    }
}

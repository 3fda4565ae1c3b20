/*
 * Value object returned by HostEndpointResolver.resolve, with equality over scheme, host, port and
 * baseUrl.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class ResolvedUrl {
    public final String scheme;
    public final String host;
    public final String port;
    public final String baseUrl;

    /**
     * Only baseUrl is checked for null here, yet hashCode calls hashCode on all four fields, so
     * every argument must be non-null.
     */
    public ResolvedUrl(String str, String str2, String str3, String str4) {
        Intrinsics.checkNotNullParameter(str4, "baseUrl");
        this.scheme = str;
        this.host = str2;
        this.port = str3;
        this.baseUrl = str4;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResolvedUrl)) {
            return false;
        }
        ResolvedUrl resolvedUrl = (ResolvedUrl) obj;
        return Intrinsics.areEqual(this.scheme, resolvedUrl.scheme) && Intrinsics.areEqual(this.host, resolvedUrl.host) && Intrinsics.areEqual(this.port, resolvedUrl.port) && Intrinsics.areEqual(this.baseUrl, resolvedUrl.baseUrl);
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31: ((scheme*31 + host)*31 +
        // port)*31 + baseUrl.
        return this.baseUrl.hashCode() + ((this.port.hashCode() + ((this.host.hashCode() + (this.scheme.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Resolved(scheme=" + this.scheme + ", host=" + this.host + ", port=" + this.port + ", baseUrl=" + this.baseUrl + ")";
    }
}

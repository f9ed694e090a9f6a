// Stand-in for the host platform's URL service: a fixed base URL.
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return "http://localhost:8080/ierp";
    }
}

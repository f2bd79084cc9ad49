/*
 * Stand-in for the host platform's URL service: the address the host serves its pages at, from the
 * setting cff.domain (a system property).
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("cff.domain", "http://localhost:8000/ierp");
    }
}

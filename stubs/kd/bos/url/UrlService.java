/*
 * Stand-in for the business platform's URL service: the client's address comes from the system property
 * standin.domain.url (default http://localhost:8080), so links point at this machine.
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("standin.domain.url", "http://localhost:8080");
    }
}

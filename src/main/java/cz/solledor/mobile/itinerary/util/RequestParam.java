package cz.solledor.mobile.itinerary.util;

/**
 * One form parameter of a request; a name may repeat (it_a[]).
 */
public class RequestParam {
    private final String name;
    private final String value;

    public RequestParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

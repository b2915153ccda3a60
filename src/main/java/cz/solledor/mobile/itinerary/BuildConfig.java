package cz.solledor.mobile.itinerary;

public abstract class BuildConfig {
    public static final String[] SERVERS = {"serverone.example;api.serverone.example", "servertwo.example;api.servertwo.example"};
}

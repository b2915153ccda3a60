package cz.solledor.mobile.itinerary.activity;

/**
 * Abstract and empty; subclasses get only BaseActivity behaviour from it.
 */
public abstract class StreetViewActivity extends BaseActivity {

}

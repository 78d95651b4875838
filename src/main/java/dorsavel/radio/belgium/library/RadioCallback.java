package dorsavel.radio.belgium.library;

/**
 * What an activity implements to be bound to a RadioPlayer with bind(callback).
 */
public interface RadioCallback extends PlayerListener {
}

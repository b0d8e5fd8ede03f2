package bg.market.ai;

/** Identifies a fiscal device that the till could not connect to by itself. */
public interface DeviceIdentifier {

    String provider();

    boolean configured();

    String model();

    Identification identify(String report);

    record Identification(DeviceHint hint, String model, Integer inputTokens, Integer outputTokens) {}
}

package bg.market.ai;

import java.util.List;

/** The model's hint for an unknown fiscal device; the till checks it with its own drivers. */
public record DeviceHint(String protocol, List<Integer> baudRates, String port, String dialect, String driver,
                         String confidence, String summary, String vendorNote) {}

/*
 * Never recognizes a device: every report, whatever it contains, gets the same hint marked UNKNOWN
 * with no candidates, low confidence and notes explaining that an API key enables recognition.
 */
package bg.market.ai;

import java.util.List;

/** Demo stand-in: reports the device as unknown and never invents one. */
public class DemoDeviceIdentifier implements DeviceIdentifier {
    @Override public String provider() { return "DEMO"; }
    @Override public boolean configured() { return true; }
    @Override public String model() { return "демо (нищо не се разпознава)"; }

    @Override
    public Identification identify(String report) {
        DeviceHint hint = new DeviceHint("UNKNOWN", List.of(), "", "", "NONE", "ниска",
                "ДЕМО режим: устройството не е разпознато от AI - сведенията за него са изпратени на доставчика.",
                "Включи ключ за Claude (ANTHROPIC_API_KEY), за да се разпознават непознатите устройства.");
        // Both numeric arguments are zero since no request is made.
        return new Identification(hint, model(), 0, 0);
    }
}

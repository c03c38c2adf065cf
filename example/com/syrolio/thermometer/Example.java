/*
 * Reads a calls file line by line, skipping blank lines and lines starting with "#". The first
 * word of each line either scripts the world around the plugin (devices, a probe reading,
 * Bluetooth off, the user's permission answer, passing time) or is sent to the plugin as an
 * action. Devices are kept by address, so later "probe" lines can find them.
 */
package com.syrolio.thermometer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs a calls file (system property "calls", default example/calls.txt) through the
 * plugin in CordovaHost, with Blue2Thermometer stand-ins as the devices. README lists its lines.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();
        Map<String, Blue2Thermometer> devices = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 3 keeps everything after the second word in words[2]. For example,
            // "device 00:11:22:33:44:01 Blue2 paired" gives the address and then "Blue2 paired".
            String[] words = line.split("\\s+", 3);
            String args = line.substring(words[0].length()).trim();
            switch (words[0]) {
                case "device":
                    // The name is the first word of the rest of the line, so it cannot hold
                    // spaces. The device counts as paired only when the line ends in " paired".
                    devices.put(words[1], new Blue2Thermometer(words[1], words[2].split("\\s+")[0], words[2].endsWith(" paired")));
                    break;
                case "probe":
                    // An address that no earlier "device" line added gives null from the map here.
                    devices.get(words[1]).setProbe(words[2]);
                    break;
                case "bluetooth":
                    host.bluetoothOff();
                    break;
                case "allow":
                case "deny":
                    host.answerPermissions(words[0].equals("allow"));
                    break;
                case "wait":
                    host.pass(Long.parseLong(words[1]));
                    break;
                default:
                    // The rest of the line is the JSON argument array, for example "[5]" after
                    // startScan. A bare action gets "[]".
                    host.exec(words[0], args.isEmpty() ? "[]" : args);
            }
        }
    }
}

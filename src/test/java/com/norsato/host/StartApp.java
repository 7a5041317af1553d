package com.norsato.host;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start: launches it from its launcher activity and prints what the screen shows, then
 * plays the steps given in -Dsteps (split by ";") and prints the screen after each. Steps:
 * tap:TEXT, type:ID=TEXT, hold:TEXT, back, gps:LAT,LNG, wait:SECONDS, fob, fob:DETECTION, boot.
 * -Dbackend=PORT points the app at a backend on this machine first, as Settings would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHost host = new AppHost();
        Fob fob = null;
        String port = System.getProperty("backend", "");
        if (!port.isEmpty())
            host.useBackend(Integer.parseInt(port));
        System.out.println(host.launch().screen());

        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank())
                continue;
            String[] parts = step.trim().split(":", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "tap": host.tap(argument); break;
                case "type": host.type(argument.split("=", 2)[0], argument.split("=", 2)[1]); break;
                case "hold": host.hold(argument, 3500); break;
                case "back": host.back(); break;
                case "gps": host.gps(Double.valueOf(argument.split(",")[0]), Double.valueOf(argument.split(",")[1])).settle(); break;
                case "wait": host.advance(Duration.ofSeconds(Long.parseLong(argument))); break;
                case "boot": host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
                case "fob":
                    if (argument.isEmpty())
                        fob = new Fob(host.app, 87);
                    else
                        fob.signal(Integer.parseInt(argument));
                    host.settle();
                    break;
                default: throw new IllegalArgumentException("Unknown step " + step);
            }
            System.out.println("> " + step + "\n" + host.screen());
        }
    }
}

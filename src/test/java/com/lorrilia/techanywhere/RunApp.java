package com.lorrilia.techanywhere;

import java.nio.file.Paths;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import standin.StandIn;

/**
 * Starts the app outside of 'mvn test': the backend stand-in (stubs/server) on 127.0.0.1, then
 * LaunchScreen under Robolectric's JUnit runner.
 * mvn -q test-compile exec:exec@run-app   (-Dstandin.port=N for another port than 8080,
 * -Dstandin.vendorFtpPort=21 for the support and company-files FTP)
 */
public final class RunApp {
    public static void main(String[] args) throws Exception {
        // The same setting as surefire's argLine, for a start from an IDE or a plain 'java -cp'.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        StandIn server = StandIn.start(Integer.getInteger("standin.port", 8080), Paths.get("stubs/server/data"), null,
                Integer.getInteger("standin.vendorFtpPort", -1));
        System.out.println("backend stand-in at 127.0.0.1:" + server.httpPort() + " (the host to type on Login)");
        Result result = new JUnitCore().run(LaunchScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

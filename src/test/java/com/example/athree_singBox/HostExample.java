/*
 * Test entry point that feeds a calls file through one Host line by line, then stops whatever VPN
 * the calls left running.
 */
package com.example.athree_singBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The start: mvn -q test -Dtest=HostExample -Dcalls=FILE runs each line of FILE through a Host. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example.calls")), StandardCharsets.UTF_8)) {
            // Each real call is echoed with "> " ahead of the output it causes; run skips blank
            // and "#" lines on its own.
            if (!line.isBlank() && !line.startsWith("#")) host.print("> " + line);
            host.run(line);
        }
        host.close();
    }
}

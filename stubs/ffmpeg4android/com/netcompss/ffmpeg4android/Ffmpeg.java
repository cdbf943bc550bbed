// Stand-in for the ffmpeg4android library's ffmpeg call, which no registry serves: it hands the
// command to the machine's ffmpeg program, which does the real work.
package com.netcompss.ffmpeg4android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Ffmpeg {
    /** Runs ffmpeg with these arguments; returns its exit code, or -1 when it can't be run. */
    public static int run(String... args) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        try {
            return new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}

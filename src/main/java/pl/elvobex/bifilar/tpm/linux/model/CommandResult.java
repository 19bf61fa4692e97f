/*
 * Immutable holder of a finished command's output lines, exit code and error output text.
 */
package pl.elvobex.bifilar.tpm.linux.model;

import java.util.List;

public class CommandResult {
    /**
     * Stored as passed in, so later changes by the caller show through.
     */
    private final List<String> lines;
    private final int exitCode;
    private final String errorOutput;

    public CommandResult(List<String> lines, int exitCode, String errorOutput) {
        this.lines = lines;
        this.exitCode = exitCode;
        this.errorOutput = errorOutput;
    }

    public List<String> getLines() {
        return lines;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getErrorOutput() {
        return errorOutput;
    }
}

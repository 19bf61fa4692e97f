/*
 * Collects TPM status by running a helper executable from the working directory with elevated
 * rights, having it write a report to a temp file, and parsing that file into TpmData. getTpmData
 * drives the steps in order: create the temp file, launch and wait through runCommandAsAdmin, read
 * the file, then parseRawTpmDataString. The file is read only after the helper has exited with
 * code 0. Any failure reaches the caller as a GetTpmDataException. The logger is the only shared
 * state.
 */
package pl.elvobex.bifilar.tpm.tpmData;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShellAPI;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class TpmDataSource {
    private static final Logger log = Logger.getLogger(TpmDataSource.class.getName());

    /**
     * Blocks the calling thread until the helper exits or the poll limit trips. Every failure is
     * caught by the catch below and rethrown as a new exception that carries only the inner
     * message; the cause itself is only logged. This includes the missing-executable and parse
     * exceptions thrown here.
     */
    public static TpmData getTpmData() throws GetTpmDataException {
        try {
            // Created first so its path can be passed to the helper as its only argument.
            Path tempFile = Files.createTempFile("tpm_data", ".txt");
            log.info(tempFile.toString());

            // The executable is looked up only in the process's working directory.
            String currentDir = System.getProperty("user.dir");
            Path exePath = Paths.get(currentDir, "ELVOBEX-Pobranie_informacji_o_TPM.exe");
            if (Files.notExists(exePath)) {
                throw new GetTpmDataException("Nie znaleziono pliku " + exePath);
            }
            runCommandAsAdmin(exePath.toString(), tempFile.toString());
            // Decoded as UTF-8, the encoding the helper must use when writing the report.
            byte[] bytes = Files.readAllBytes(tempFile);
            String rawOut = new String(bytes, StandardCharsets.UTF_8);
            log.info(rawOut);
            return parseRawTpmDataString(rawOut);
        } catch (Throwable e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new GetTpmDataException(String.format("Nie udało się wywołać funkcji. (%s)", e.getMessage()));
        }
    }


    /**
     * Starts the command through ShellExecuteEx with the "runas" verb and returns normally only
     * when the process ends with exit code 0; a null args leaves lpParameters unset.
     */
    private static void runCommandAsAdmin(String command, String args) throws GetTpmDataException {
        final int EXIT_CODE_OK = 0;
        final int sleepInterval = 100;
        // 5000 / 100 = 50 polls.
        final int numberOfTries = (5 * 1000) / sleepInterval;
        ShellAPI.SHELLEXECUTEINFO executeinfo = new ShellAPI.SHELLEXECUTEINFO();
        executeinfo.lpFile = command;
        if (args != null) {
            executeinfo.lpParameters = args;
        }
        executeinfo.nShow = 10; // SW_SHOWDEFAULT
        executeinfo.fMask = 64; // SEE_MASK_NOCLOSEPROCESS, allows us to wait for it to complete
        executeinfo.lpVerb = "runas"; // "open", "print", "explore", "properties"
        final boolean result = Shell32.INSTANCE.ShellExecuteEx(executeinfo);
        if (!result) {
            final int lastError = Kernel32.INSTANCE.GetLastError();
            final String errorMessage = Kernel32Util.formatMessageFromLastErrorCode(lastError);
            throw new GetTpmDataException(String.format("Nie udało się uzyskać uprawnień administratora. (%s)", errorMessage));
        }

        IntByReference exitCode = new IntByReference();
        // If the process has already finished, the loop below is skipped and only the final check
        // applies.
        Kernel32.INSTANCE.GetExitCodeProcess(executeinfo.hProcess, exitCode);
        int i = 0;
        // poll while the process is still running (STILL_ACTIVE), up to numberOfTries times
        while (exitCode.getValue() == 259) {
            Kernel32.INSTANCE.GetExitCodeProcess(executeinfo.hProcess, exitCode);
            // Exit code 0 breaks out early; a nonzero final code also ends the loop because it is
            // no longer 259, and the check after the loop rejects it.
            if (exitCode.getValue() == EXIT_CODE_OK) {
                break;
            }
            // Checked before each sleep while i counts completed sleeps, so the timeout fires once
            // i reaches 51, after about 5.1 s of waiting.
            if (i > numberOfTries) {
                throw new GetTpmDataException("Błąd pobierania informacji o TPM (timeout)");
            }
            try {
                //noinspection BusyWait
                Thread.sleep(sleepInterval);
                i++;
            } catch (InterruptedException e) {
                throw new GetTpmDataException("Błąd pobierania informacji o TPM");
            }
        }
        // Any code other than 0 is reported with its value, e.g. exit code 1 gives "(exit code =
        // 1)".
        if (exitCode.getValue() != EXIT_CODE_OK) {
            throw new GetTpmDataException(String.format("Błąd pobierania informacji o TPM (exit code = %d)", exitCode.getValue()));
        }
    }


    /**
     * Every exception inside, including a missing key, is logged and turned into the same generic
     * GetTpmDataException, so the caller can't tell which step failed.
     */
    private static TpmData parseRawTpmDataString(String rawOut) throws GetTpmDataException {
        try {
            // Keeps only the text between the first "{" and the last "}"; if the last "}" is
            // missing, lastIndexOf returns -1, substring throws, and the whole parse fails.
            String unwrapped = rawOut.substring(rawOut.indexOf("{") + 1, rawOut.lastIndexOf("}"));
            List<String> lines = unwrapped
                    .lines()
                    .filter(e -> e != null && !e.isBlank())
                    .map(e -> e.substring(0, e.length() - 1)).collect(Collectors.toList());

            Map<String, String> map = new HashMap<>();
            for (var value : lines) {
                value = value.trim();
                if (value.isBlank()) {
                    continue;
                }
                // Only the first two parts are used, so a value containing "=" is cut at that
                // sign; a line with no "=" or nothing after it yields one element and throws. For
                // duplicate keys, the later line wins.
                String[] split = value.split("=");
                map.put(split[0].trim(), split[1].trim());
            }

            var tpmData = new TpmData();
            // Only "true" in any letter case gives true; any other text, such as "1" or "yes",
            // gives false without an error.
            String activated = getAndAssertValueFromMap(map, "IsActivated_InitialValue");
            tpmData.setActivated(activated.equalsIgnoreCase("true"));
            String enabled = getAndAssertValueFromMap(map, "IsEnabled_InitialValue");
            tpmData.setEnabled(enabled.equalsIgnoreCase("true"));
            String owned = getAndAssertValueFromMap(map, "IsOwned_InitialValue");
            tpmData.setOwned(owned.equalsIgnoreCase("true"));
            // Must be a decimal long; a hex or fractional value throws NumberFormatException and
            // fails the whole parse.
            long manufacturerId = Long.parseLong(getAndAssertValueFromMap(map, "ManufacturerId"));
            tpmData.setManufacturerId(manufacturerId);
            String manufacturerIdTxt = getAndAssertValueFromMap(map, "ManufacturerIdTxt");
            tpmData.setManufacturerIdTxt(manufacturerIdTxt);
            String manufacturerVersion = getAndAssertValueFromMap(map, "ManufacturerVersion");
            tpmData.setManufacturerVersion(manufacturerVersion);
            String manufacturerVersionFull20 = getAndAssertValueFromMap(map, "ManufacturerVersionFull20");
            tpmData.setManufacturerVersionFull20(manufacturerVersionFull20);
            String manufacturerVersionInfo = getAndAssertValueFromMap(map, "ManufacturerVersionInfo");
            tpmData.setManufacturerVersionInfo(manufacturerVersionInfo);
            String physicalPresenceVersionInfo = getAndAssertValueFromMap(map, "PhysicalPresenceVersionInfo");
            tpmData.setPhysicalPresenceVersionInfo(physicalPresenceVersionInfo);
            String specVersion = getAndAssertValueFromMap(map, "SpecVersion");
            tpmData.setSpecVersion(specVersion);
            return tpmData;
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw new GetTpmDataException("Błąd przetwarzania danych.");
        }
    }

    /**
     * Only a missing key throws here; an empty value can't reach the map, because the split above
     * would already have failed.
     */
    private static String getAndAssertValueFromMap(Map<String, String> map, String key) throws GetTpmDataException {
        var value = map.get(key);
        if (value == null) {
            throw new GetTpmDataException("Problem pobierania wartości: " + key);
        }
        return value;
    }


}

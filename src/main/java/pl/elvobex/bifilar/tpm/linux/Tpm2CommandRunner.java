/*
 * Drives a TPM-backed PKCS#11 token on Linux by running command-line tools (tpm2_ptool,
 * pkcs11-tool, p11tool, certtool, tpm2_getrandom) as child processes and parsing their text
 * output. The constructor picks the module library path from /etc/os-release.
 * initAndGenerateKeysWithCSR then probes the TPM, finds or creates a slot, creates or logs into
 * the single fixed-label token, adds an RSA key and builds a CSR for it. importSignedCertificate
 * later stores the signed certificate under the same entry label. Every external step goes through
 * runCommand, and failures surface as the unchecked Tpm2CommandRunnerException.
 */
package pl.elvobex.bifilar.tpm.linux;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import pl.elvobex.bifilar.callbacks.SignatureGuiCallbacks;
import pl.elvobex.bifilar.tpm.linux.model.CommandResult;
import pl.elvobex.bifilar.tpm.linux.model.GenerateKeysWithCSRResult;

public class Tpm2CommandRunner {

    private static final Logger log = Logger.getLogger(Tpm2CommandRunner.class.getName());
    /**
     * Label of the one token every operation targets: slots are matched by it, and it appears in
     * each tpm2_ptool call and each PKCS#11 URL.
     */
    private static final String ELVOBEX_TOKEN_LABEL = "elvobex_tpm2";

    /**
     * Set once by the constructor and passed only to pkcs11-tool as its module.
     */
    private final String LIB_TPM2_PKCS11_PATH;

    /**
     * Both the quoted and unquoted ID forms are accepted. Any other distribution, or an unreadable
     * file, makes construction fail with Tpm2CommandRunnerException.
     */
    public Tpm2CommandRunner() {
        try {
            String content = Files.readString(Paths.get("/etc/os-release"));
            if (content.contains("ID=\"ubuntu\"") || content.contains("ID=ubuntu")) {
                LIB_TPM2_PKCS11_PATH = "/usr/lib/x86_64-linux-gnu/pkcs11/libtpm2_pkcs11.so";
            } else if (content.contains("ID=\"fedora\"") || content.contains("ID=fedora")) {
                LIB_TPM2_PKCS11_PATH = "/usr/lib64/pkcs11/libtpm2_pkcs11.so";
            } else {
                throw new Tpm2CommandRunnerException("Nieznany system operacyjny. Wspierane systemy: Ubuntu, Fedora");
            }
        } catch (IOException e) {
            throw new Tpm2CommandRunnerException("Nie udało się sprawdzić systemu operacyjnego", e);
        }
    }

    /**
     * Order matters: the slot id must exist before addToken can use it, and an existing token's
     * PIN is verified before a key is added. For a new token the SO PIN is the concatenation of
     * the two PINs, e.g. "1234" + "5678" gives "12345678". The result carries the label, the
     * cka_id reported by addkey and the CSR text.
     */
    public GenerateKeysWithCSRResult initAndGenerateKeysWithCSR(String entryLabel, String dn, String requestPIN) {
        checkTpm();
        // orElseGet runs init only when no slot carries the token label.
        String slotId = checkSlotExistAndGetId()
                .orElseGet(this::init);

        String userPin;
        if (!checkTokenExist()) {
            userPin = promptForPin("Wprowadź PIN dla nowo tworzonego tokena");
            // SO PIN is derived from the user PIN and the request PIN
            var soPin = userPin + requestPIN;
            addToken(slotId, soPin, userPin);
        } else {
            userPin = promptForPin("Wprowadź PIN dla istniejącego tokena");
            checkTokenLogin(userPin);

            // The duplicate-key check runs only for an existing token, since a freshly added token
            // holds no objects yet.
            if (checkObjectExist(entryLabel, "CKO_PUBLIC_KEY")) {
                throw new Tpm2CommandRunnerException("Nie można dodać nowego klucza. Klucz z takim labelem już istnieje: " + entryLabel);
            }
        }

        var keyId = addKey(userPin, entryLabel);
        var csr = generateCSR(entryLabel, userPin, dn);
        return new GenerateKeysWithCSRResult(entryLabel, keyId, csr);
    }

    /**
     * No PIN is requested here. It only refuses a duplicate certificate label before adding the
     * certificate.
     */
    public void importSignedCertificate(String entryLabel, String certPemString) {
        checkTpm();

        if (checkObjectExist(entryLabel, "CKO_CERTIFICATE")) {
            throw new Tpm2CommandRunnerException("Nie można dodać nowego certyfikatu. Certyfikat z takim labelem już istnieje: " + entryLabel);
        }

        addCert(entryLabel, certPemString);
    }

    private String init() {
        var init = runCommand("tpm2_ptool", "init");
        if (returnedNonZero(init)) {
            throw new Tpm2CommandRunnerException("Nie udało się zainicjować tokena: " + init.getExitCode());
        }

        // The "id" line printed by init becomes the pid later passed to addtoken.
        return getValueFromArray(init.getLines(), "id");
    }

    /**
     * Returns empty both when the tool reports it could not find or create a store and when no
     * slot line names the token label. Any other failure throws.
     */
    private Optional<String> checkSlotExistAndGetId() {
        var listSlots = runCommand("pkcs11-tool", "--module", LIB_TPM2_PKCS11_PATH, "--list-slots");
        if (returnedNonZero(listSlots)) {
            if (listSlots.getErrorOutput().toLowerCase()
                    .contains("could not find or create a pkcs11 store")) {
                return Optional.empty();
            }
            throw new Tpm2CommandRunnerException("Nie udało się wylistować slotów: " + listSlots.getExitCode());
        }

        for (String line : listSlots.getLines()) {
            if (!line.startsWith("Slot ")) {
                continue;
            }

            // For a line such as "Slot 1 (0x1): elvobex_tpm2", the text before the colon is "Slot
            // 1 (0x1)". The part inside the parentheses, "0x1", loses its two-character prefix and
            // is parsed as hex, so the result is "1".
            var split = line.split(":");
            if (split[1].trim().equalsIgnoreCase(ELVOBEX_TOKEN_LABEL)) {
                var start = split[0].indexOf("(");
                var end = split[0].indexOf(")");
                var hexId = split[0].substring(start + 1, end);
                int value = Integer.parseInt(hexId.substring(2), 16);
                return Optional.of(String.valueOf(value));
            }
        }

        return Optional.empty();
    }

    private boolean checkTokenExist() {
        // Unlike the slot check, this listing is not given the module path.
        var listTokens = runCommand("p11tool", "--list-tokens");
        if (returnedNonZero(listTokens)) {
            throw new Tpm2CommandRunnerException("Nie udało się wylistować tokenów: " + listTokens.getExitCode());
        }

        for (String line : listTokens.getLines()) {
            if (line.trim().startsWith("URL:") && line.contains("token=" + ELVOBEX_TOKEN_LABEL)) {
                return true;
            }
        }

        return false;
    }

    private void addToken(String slotId, String soPin, String userPin) {
        var addToken = runCommand("tpm2_ptool", "addtoken",
                "--pid=" + slotId, "--sopin=" + soPin, "--userpin=" + userPin, "--label="+ELVOBEX_TOKEN_LABEL);
        if (returnedNonZero(addToken)) {
            throw new Tpm2CommandRunnerException("Nie udało się dodać tokena: " + addToken.getExitCode());
        }
    }

    /**
     * Creates an RSA 2048 key pair under the entry label and returns the cka_id value from the
     * tool's output.
     */
    private String addKey(String userPin, String entryLabel) {
        var addKey = runCommand("tpm2_ptool", "addkey", "--algorithm=rsa2048",
                "--label=" + ELVOBEX_TOKEN_LABEL, "--key-label=" + entryLabel, "--userpin=" + userPin);
        if (returnedNonZero(addKey)) {
            throw new Tpm2CommandRunnerException("Nie udało sie dodać klucza: " + addKey.getExitCode());
        }

        return getValueFromArray(addKey.getLines(), "cka_id");
    }

    /**
     * certtool reads the subject from a template file, so the prepared DN is written to a temp
     * file first. Both key halves are addressed by PKCS#11 URLs built from the token label and the
     * entry label.
     */
    private String generateCSR(String entryLabel, String userPin, String dn) {
        Path templatePath;
        try {
            templatePath = Files.createTempFile("template_csr", ".cfg");
            var prepared = prepareDnString(dn);
            Files.write(templatePath, prepared.getBytes(StandardCharsets.UTF_8));

        } catch (IOException e) {
            throw new Tpm2CommandRunnerException("Nie udało się utworzyć pliku tymczasowego", e);
        }

        // URLEncoder uses form encoding, which turns a space into "+". Replacing it gives URI
        // escaping, e.g. "my key" becomes "my%20key". A literal "+" is already encoded as %2B, so
        // the replace leaves it alone.
        var encodedLabel = URLEncoder.encode(entryLabel, StandardCharsets.UTF_8).replace("+", "%20");
        var generateCSR = runCommand("certtool", "--generate-request",
                "--load-privkey", String.format("pkcs11:token=%s;object=%s;type=private", ELVOBEX_TOKEN_LABEL, encodedLabel),
                "--load-pubkey", String.format("pkcs11:token=%s;object=%s;type=public", ELVOBEX_TOKEN_LABEL, encodedLabel),
                "--password", userPin, "--template", templatePath.toAbsolutePath().toString(), "--no-text");
        if (returnedNonZero(generateCSR)) {
            throw new Tpm2CommandRunnerException("Nie udało się wygenerować CSR: " + generateCSR.getExitCode());
        }

        // Output lines are joined with no separator, so the returned PEM has no line breaks. The
        // replace turns a "NEW CERTIFICATE REQUEST" header into "CERTIFICATE REQUEST".
        return String.join("", generateCSR.getLines()).replaceAll("NEW CERTIFICATE", "CERTIFICATE");
    }

    /**
     * tpm2_ptool takes the certificate from a file, so the PEM text is written to a temp file
     * whose name includes the entry label. The method returns the cka_id from addcert's output.
     */
    private String addCert(String entryLabel, String certPemString) {
        Path certPath;
        try {
            certPath = Files.createTempFile("cert_" + entryLabel, ".crt");
            Files.writeString(certPath, certPemString);
        } catch (IOException e) {
            throw new Tpm2CommandRunnerException("Nie udało się utworzyć pliku tymczasowego", e);
        }

        var addCert = runCommand("tpm2_ptool", "addcert",
                "--key-label", entryLabel, "--label", ELVOBEX_TOKEN_LABEL,
                certPath.toAbsolutePath().toString());
        if (returnedNonZero(addCert)) {
            throw new Tpm2CommandRunnerException("Nie udało się zaimportować certyfikatu: " + addCert.getExitCode());
        }

        return getValueFromArray(addCert.getLines(), "cka_id");
    }

    /**
     * The first listing only proves that tpm2_ptool itself can list the token, so a tool failure
     * throws instead of reading as "absent". The second pipes the same listing through grep,
     * keeping four lines after each object of the requested class.
     */
    private boolean checkObjectExist(String entryLabel, String objectCkaClass) {
        var dryRun = runCommand("tpm2_ptool", "listobjects", "--label", ELVOBEX_TOKEN_LABEL);
        if (returnedNonZero(dryRun)) {
            throw new Tpm2CommandRunnerException("Nie udało się wylistować obiektów w tokenie: " + dryRun.getExitCode());
        }

        // grep exits with 1 when no object of the given class is found
        var listobjects = runCommand("/bin/sh", "-c", "tpm2_ptool listobjects --label " + ELVOBEX_TOKEN_LABEL + " | grep -A 4 \"CKA_CLASS: " + objectCkaClass + "\"");
        // When grep finds a match, only the first cka_label in its output is compared,
        // case-insensitively, with the entry label.
        if (listobjects.getExitCode() == 1) {
            return false;
        } else {
            String ckaLabel = getValueFromArray(listobjects.getLines(), "cka_label");
            return ckaLabel.equalsIgnoreCase(entryLabel);
        }
    }

    /**
     * Requests 16 random bytes only as a check that the TPM responds. The bytes themselves are
     * ignored.
     */
    private void checkTpm() {
        var getRandom = runCommand("tpm2_getrandom", "16");
        if (returnedNonZero(getRandom)) {
            throw new Tpm2CommandRunnerException("Nie udało się sprawdzić TPM: " + getRandom.getExitCode());
        }
    }

    /**
     * Any nonzero exit from verify is reported as a likely wrong PIN.
     */
    private void checkTokenLogin(String userPin) {
        var verify = runCommand("tpm2_ptool", "verify", "--label="+ELVOBEX_TOKEN_LABEL, "--userpin=" + userPin);
        if (returnedNonZero(verify)) {
            throw new Tpm2CommandRunnerException("Nie udało się zalogować do tokena. Hasło może być niepoprawne.");
        }
    }

    /**
     * Builds certtool template text from an RFC 2253 DN, keeping only CN, O and C in the dn line
     * and moving E or emailAddress into its own email line. For example, "CN=Test,O=Org,C=PL,E=x"
     * yields dn = "CN=Test,O=Org,C=PL" followed by email = "x". A malformed DN throws.
     */
    private String prepareDnString(String dn) {
        try {
            LdapName ldapName = new LdapName(dn);
            List<String> values = new ArrayList<>();
            String email = null;
            for (Rdn rdn : ldapName.getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    values.add("CN=" + rdn.getValue());
                }
                if (rdn.getType().equalsIgnoreCase("O")) {
                    values.add("O=" + rdn.getValue());
                }
                if (rdn.getType().equalsIgnoreCase("C")) {
                    values.add("C=" + rdn.getValue());
                }
                if (rdn.getType().equalsIgnoreCase("E") || rdn.getType().equalsIgnoreCase("emailAddress")) {
                    email = (String) rdn.getValue();
                }
            }
            // LdapName lists RDNs from the rightmost one, so reversing restores the order in which
            // the DN was written.
            Collections.reverse(values);
            var prepared = String.format("dn = \"%s\"", String.join(",", values));
            if (email != null) {
                prepared += String.format("\nemail = \"%s\"", email);
            }
            return prepared;
        } catch (InvalidNameException e) {
            throw new Tpm2CommandRunnerException("Nie udało się przetworzyć DN stringa", e);
        }
    }

    private CommandResult runCommand(String... command) {
        // Only the program name and first argument are logged, so PINs passed in later arguments
        // do not reach the log.
        log.info(command.length > 1
                ? String.format("%s %s", command[0], command[1])
                : command[0]);
        ProcessBuilder pb = new ProcessBuilder(command);
        try {
            Process process = pb.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            List<String> lines = new ArrayList<>();
            String line;
            // Standard output is read to the end before waiting for exit. Standard error is read
            // afterwards and echoed to System.err.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }

            int exitCode = process.waitFor();
            String errorOutput = new String(process.getErrorStream().readAllBytes());
            System.err.println(errorOutput);
            return new CommandResult(lines, exitCode, errorOutput);

        } catch (Exception e) {
            throw new Tpm2CommandRunnerException("Uruchomienie komendy nie powiodło się", e);
        }
    }

    private boolean returnedNonZero(CommandResult result) {
        return result.getExitCode() != 0;
    }

    /**
     * Scans "name: value" lines and returns the trimmed text between the first and second colon of
     * the first line whose name matches, ignoring case. For example, "id: 2" with name "id" gives
     * "2". No match throws.
     */
    private String getValueFromArray(List<String> lines, String name) {
        for (String line : lines) {
            String[] split = line.split(":");
            if (split[0].trim().equalsIgnoreCase(name)) {
                return split[1].trim();
            }
        }
        throw new Tpm2CommandRunnerException("Nie znaleziono poszukiwanej wartości: " + name);
    }

    private String promptForPin(String dialogText) {
        // A new callback object is created for each prompt. A null or blank answer aborts the
        // whole operation.
        SignatureGuiCallbacks signatureGuiCallbacks = new SignatureGuiCallbacks();
        signatureGuiCallbacks.setPasswordDialogText(dialogText);
        signatureGuiCallbacks.setDialogTitle("Wprowadź PIN");
        var pass = signatureGuiCallbacks.GetPasswordFromCallback();

        if (pass == null || pass.isBlank()) {
            throw new Tpm2CommandRunnerException("PIN nie może być pusty!");
        }

        return pass;
    }
}

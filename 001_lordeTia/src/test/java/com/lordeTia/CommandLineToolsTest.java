/*
 * Runs three command-line tools as separate JVM processes, each started with the current JVM's
 * executable, the test's class path and the tool's main class, and checks exit code and output.
 * The run helper merges standard error into standard output, reads everything, then waits, and
 * returns the exit code and text as strings. The PostgreSQL test is skipped unless its environment
 * variables are set; the other two work in a JUnit temporary directory.
 */
package com.lordeTia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lordeTia.database.cmd.DatabaseTester;
import com.lordeTia.service.logs.ResultKeyId;
import com.lordeTia.web.synchronization.activity.GenerateDocs;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line tools, each run by its main in a JVM of its own on the program's class path, as a user runs it.
 */
class CommandLineToolsTest {

    @TempDir
    Path dir;

    /** Exit code, then the tool's standard output and error. */
    private static String[] run(String classPathFirst, Class<?> tool, String... args) throws Exception {
        // classPathFirst is prepended as is, so a caller passing a directory must end it with the
        // path separator, as the ResultKeyId test does; an empty string leaves the class path
        // unchanged.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                classPathFirst + System.getProperty("java.class.path"), tool.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to end of stream before waitFor, so a tool that prints a lot cannot stall
        // on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(process.waitFor()), output};
    }

    // the PostgreSQL of .ci/run: every step passes; a wrong password stops the test at the failing step
    @Test
    void databaseTesterChecksAConnectionStepByStep() throws Exception {
        String url = System.getenv("LORDETIA_TEST_PG_URL");
        assumeTrue(url != null, "LORDETIA_TEST_PG_URL not set: no PostgreSQL to test on");
        URI server = URI.create(url.substring("jdbc:".length()));
        List<String> args = new ArrayList<>(List.of("postgres", server.getHost(), String.valueOf(server.getPort()), server.getPath().substring(1),
                System.getenv("LORDETIA_TEST_PG_USER"), System.getenv("LORDETIA_TEST_PG_PASSWORD"), "", "", "public", "", "false", "postgres"));
        String[] passed = run("", DatabaseTester.class, args.toArray(new String[0]));
        assertEquals("0", passed[0], passed[1]);
        assertTrue(passed[1].contains("3. Logging in [OK]") && passed[1].contains("6. Checking permissions [OK]"), passed[1]);

        // Index 5 is the password argument, after type, host, port, database and user.
        args.set(5, "wrong-password");
        String[] refused = run("", DatabaseTester.class, args.toArray(new String[0]));
        assertEquals("1", refused[0], refused[1]);
        assertTrue(refused[1].matches("(?s).*2. Connecting to the database \\[OK].*3. Logging in \\(The database refused the user name or password.\\) \\[FAILED]"
                + ".*6. Checking permissions \\[NOT TESTED].*"), refused[1]);
    }

    // a translation added for a new activity result gets the enum constant to paste, with the next free id
    @Test
    void resultKeyIdPrintsTheConstantOfANewTranslation() throws Exception {
        Path messages = dir.resolve("WEB-INF/resources/messages/activity_en.properties");
        Files.createDirectories(messages.getParent());
        Files.writeString(messages, Files.readString(Path.of("src/main/resources/WEB-INF/resources/messages/activity_en.properties"))
                + "\ntranslation.activity.SYNC.subtitle.success.default=Synchronized\n"
                + "translation.activity.SYNC.subtitle.warning.someRecordsSkipped=Some records were skipped\n");
        // The temporary directory comes first on the class path, so its copy of the messages file
        // with the two added keys is found before the program's own.
        String[] printed = run(dir + File.pathSeparator, ResultKeyId.class);
        assertEquals("0", printed[0], printed[1]);
        assertEquals("WARNING_SOME_RECORDS_SKIPPED(" + ResultKeyId.nextHighestAvailableId() + ", \"warning.someRecordsSkipped\"),",
                printed[1].strip());
    }

    // the error documentation: a section for each error code whose texts it finds
    @Test
    void generateDocsWritesASectionForEachError() throws Exception {
        Path document = dir.resolve("docs/errors.adoc");
        String[] generated = run("", GenerateDocs.class, document.toString());
        assertEquals("0", generated[0], generated[1]);
        String written = Files.readString(document);
        // A section is an anchor line and a heading for the same code, joined by CRLF; group 1
        // collects the codes in file order.
        List<String> sections = Pattern.compile("\\[\\[SM-(\\d+)]]\r\n== SM-\\1 \\(").matcher(written).results().map(found -> found.group(1)).toList();
        assertTrue(sections.size() > 10 && generated[1].contains("Error found: " + sections.getFirst()), written);
    }
}

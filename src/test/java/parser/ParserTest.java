/*
 * Runs Parser.main on temporary files and checks the CSV text it writes. An EGTA results file
 * given alone yields a CSV beside it with the same base name. An output path plus an observation
 * directory yields one row per observation file, and a third argument adds leading columns from
 * the directory name. A second run on an existing output appends rows without a header, and
 * argument errors end the process, so those cases run in a child JVM.
 */
package parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Two profiles: the first holds two BUYER/ZI observations, the second an X/Y one whose payoff
	 * 99 must not reach the output. The first observation has players paying 10 and 3, and the
	 * expected row 10,100 shows only the first player's payoff is used.
	 */
	private static final String EGTA = "{\"profiles\": ["
		+ "{\"observations\": ["
		+ observation("{\"role\": \"BUYER\", \"strategy\": \"ZI\", \"players\": [{\"payoff\": 10}, {\"payoff\": 3}]}", 100)
		+ ", " + observation("{\"role\": \"BUYER\", \"strategy\": \"ZI\", \"players\": [{\"payoff\": 12}]}", 90)
		+ "]}, {\"observations\": [" + observation("{\"role\": \"X\", \"strategy\": \"Y\", \"players\": [{\"payoff\": 99}]}", 1)
		+ "]}]}";

	private static String observation(String group, int surplus) {
		return "{\"symmetry_groups\": [" + group + "], \"features\": {\"market\": {\"surplus\": " + surplus + "}}}";
	}

	/**
	 * Makes a directory of three observation files and a simulation spec
	 * @param dir, directory to fill
	 */
	private static File observations(File dir) throws Exception {
		dir.mkdirs();
		for (int i = 1; i <= 3; i++) {
			// File i gets first-player payoff i and feature m.x of i*10, so obs2.json must give
			// the row 2,20.
			FileUtils.writeStringToFile(new File(dir, "obs" + i + ".json"), "{\"players\": [{\"payoff\": " + i + "}, {\"payoff\": 0}], "
				+ "\"features\": {\"m\": {\"x\": " + (i * 10) + "}}}", StandardCharsets.UTF_8);
		}
		// Its payoff of -1 appears in no expected row, so the parser must skip this file.
		FileUtils.writeStringToFile(new File(dir, "simulation_spec.json"),
			"{\"players\": [{\"payoff\": -1}], \"features\": {}}", StandardCharsets.UTF_8);
		return dir;
	}

	@Test
	public void egtaFileWritesFirstProfileBesideIt() throws Exception {
		File json = folder.newFile("run.json");
		FileUtils.writeStringToFile(json, EGTA, StandardCharsets.UTF_8);
		Parser.main(new String[] { json.getPath() });
		assertEquals(Arrays.asList("BUYER_ZI,market_surplus,", "10,100,", "12,90,"),
			FileUtils.readLines(new File(folder.getRoot(), "run.csv"), StandardCharsets.UTF_8));
	}

	@Test
	public void directoryGivesOneRowPerObservationFile() throws Exception {
		File out = new File(folder.getRoot(), "out.csv");
		File dir = observations(folder.newFolder("runs"));
		Parser.main(new String[] { out.getPath(), dir.getPath() });
		List<String> lines = FileUtils.readLines(out, StandardCharsets.UTF_8);
		assertEquals("payoff,m_x,", lines.get(0));
		List<String> rows = lines.subList(1, lines.size());
		// Directory listing order is not fixed, so rows are sorted before comparing.
		Collections.sort(rows);
		assertEquals(Arrays.asList("1,10,", "2,20,", "3,30,"), rows);
		// No observation file is left open (Linux lists open files in /proc/self/fd)
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Link targets are compared with the canonical path because the kernel reports
			// resolved paths. A descriptor that closes after the listing throws
			// NoSuchFileException and is ignored.
			try { assertFalse(fd.toString(), Files.readSymbolicLink(fd.toPath()).startsWith(dir.getCanonicalPath())); }
			catch (NoSuchFileException e) { } // closed since the listing
		}
	}

	@Test
	public void directoryNameGivesLeadingColumns() throws Exception {
		// Underscores in a parent folder and a trailing separator are not part of the name
		File dir = observations(new File(folder.newFolder("my_runs"), "cda_a_1_b_2"));
		File out = new File(folder.getRoot(), "out.csv");
		// With argument 1, only the first name pair becomes a leading column: a, with value 1. The
		// pair b=2 gives no column.
		Parser.main(new String[] { out.getPath(), dir.getPath() + File.separator, "1" });
		List<String> lines = FileUtils.readLines(out, StandardCharsets.UTF_8);
		assertEquals("a,payoff,m_x,", lines.get(0));
		assertEquals(4, lines.size());
		for (String row : lines.subList(1, 4)) { assertTrue(row, row.startsWith("1,")); }
	}

	@Test
	public void existingOutputIsAppendedWithoutSecondHeader() throws Exception {
		File json = folder.newFile("run.json");
		FileUtils.writeStringToFile(json, EGTA, StandardCharsets.UTF_8);
		Parser.main(new String[] { json.getPath() });
		// The second run finds run.csv present and adds its two rows with no new header.
		Parser.main(new String[] { json.getPath() });
		assertEquals(Arrays.asList("BUYER_ZI,market_surplus,", "10,100,", "12,90,", "10,100,", "12,90,"),
			FileUtils.readLines(new File(folder.getRoot(), "run.csv"), StandardCharsets.UTF_8));
	}

	/**
	 * Starts the program in a child JVM, since it calls System.exit
	 * @param args, program arguments
	 * @return the child's exit code and error output
	 */
	private String runChild(String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "parser.Parser");
		pb.command().addAll(Arrays.asList(args));
		// Stderr is merged into stdout so one stream carries the error text. Reading that stream
		// to its end before waitFor keeps a full pipe from blocking the child.
		pb.redirectErrorStream(true);
		Process process = pb.start();
		String text = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		return process.waitFor() + " " + text;
	}

	@Test
	public void wrongArgumentCountAndBadDirectoryNameExitWithOne() throws Exception {
		// The text after the exit code is empty, so a wrong argument count prints nothing; zero
		// and four arguments both exit with 1.
		assertEquals("1 ", runChild());
		assertEquals("1 ", runChild("a", "b", "c", "d"));
		// The name cda_a_1_b ends with a key that has no value, so the format check fails.
		File bad = observations(folder.newFolder("cda_a_1_b"));
		String result = runChild(new File(folder.getRoot(), "out.csv").getPath(), bad.getPath(), "1");
		assertTrue(result, result.startsWith("1 ERROR: Directory name does not follow the format"));
	}

}

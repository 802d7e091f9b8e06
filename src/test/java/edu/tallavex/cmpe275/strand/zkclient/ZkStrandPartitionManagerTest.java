/*
 * Drives the ZkStrandPartitionManager main method in one of two ways. It can run in this JVM with
 * System.out captured, or in a child JVM on the same classpath, which exposes the exit code and
 * everything printed to either stream. onServer appends -x/-y so that commands reach the
 * class-wide TestingServer. Because the server is shared, the tests use separate strand names
 * (album, blog, group) to keep their znodes apart.
 */
package edu.tallavex.cmpe275.strand.zkclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the command line program against a real in-process ZooKeeper server.
 */
public class ZkStrandPartitionManagerTest {

	/**
	 * Started once for the class, so nodes persist from one test to the next.
	 */
	private static TestingServer _server;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		_server = new TestingServer();
	}

	@AfterClass
	public static void stopZooKeeper() throws Exception {
		_server.close();
	}

	/** The arguments followed by the -x/-y settings of the test server. */
	static String[] onServer(String... args) {
		// Arrays.asList is fixed-size, so the arguments are copied into an ArrayList before -x/-y
		// is appended.
		List<String> all = new ArrayList<String>(Arrays.asList(args));
		all.addAll(Arrays.asList("-x", "localhost", "-y",
				String.valueOf(_server.getPort())));
		return all.toArray(new String[0]);
	}

	/** Runs the program in this JVM and returns what it printed. */
	static String runInProcess(String... args) {
		// The original stream is restored in finally, so a throwing main does not leave System.out
		// redirected for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			ZkStrandPartitionManager.main(onServer(args));
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** Runs the program in a JVM of its own, as a user does. */
	static Run runProgram(String... args) throws Exception {
		// The child runs the java binary from java.home with this JVM's classpath and the
		// program's class as the main class.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin"
						+ File.separator + "java", "-cp",
				System.getProperty("java.class.path"),
				ZkStrandPartitionManager.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one string hold messages from either stream.
		Process p = new ProcessBuilder(command).redirectErrorStream(true)
				.start();
		// Output is read to the end before waitFor, so the child cannot block on a full pipe.
		String output = new String(p.getInputStream().readAllBytes());
		return new Run(p.waitFor(), output);
	}

	record Run(int exit, String output) {
	}

	@Test
	public void listCreatesTheMissingGroupAndReportsNoInstance() {
		// Album has no group yet, so list reports that it does not exist and that it has no
		// instances. The settings line shows ZkServerStrandConfig.toString.
		String out = runInProcess("-l", "-s", "album");
		assertTrue(out, out.contains("Using Zk Server settings :ZkServerStrandConfig [serverHost=localhost, serverPort="
				+ _server.getPort() + "]"));
		assertTrue(out, out.contains("Group (/CMPE275Prj/album) does not exist yet"));
		assertTrue(out, out.contains("No Strand instance found !!"));
	}

	@Test
	public void addedInstanceOutlivesTheToolAndListReadsItBack() throws Exception {
		// -f with -b 100 and -e 199 adds hostA as partitioned for that range.
		String[] add = onServer("-a", "-s", "blog", "-c", "hostA", "-p",
				"8001", "-f", "-b", "100", "-e", "199");
		// This runs in its own JVM, so the node must survive the end of that process before the
		// in-process list below can read it.
		Run first = runProgram(add);
		assertEquals(first.output(), 0, first.exit());
		assertTrue(first.output(), first.output().contains("Adding node (permanent):ZkStrandNodeData [nodeName=hostA:8001"));

		// Adding the same node a second time prints a notice but still exits with 0.
		Run again = runProgram(add);
		assertEquals(again.output(), 0, again.exit());
		assertTrue(again.output(), again.output().contains("Persistent Node (/CMPE275Prj/blog/hostA:8001) already exists. Not a terminating error !!"));

		// The listing shows every field that was stored, including the range.
		String out = runInProcess("-l", "-s", "blog");
		assertTrue(out, out.contains("Details for instance (hostA:8001) :ZkStrandNodeData [nodeName=hostA:8001, isPartitioned=true, beginUserId=100, endUserId=199, additionalNodeData=null]"));
	}

	@Test
	public void deleteRemovesTheInstanceAndAnswersFalseWhenItIsAbsent() {
		runInProcess("-a", "-s", "group", "-c", "hostB", "-p", "8002");
		String[] delete = { "-d", "-s", "group", "-c", "hostB", "-p", "8002" };
		// The first delete returns true. After it the list is empty, and the same delete then
		// returns false.
		assertTrue(runInProcess(delete).contains(" returned true"));
		assertTrue(runInProcess("-l", "-s", "group").contains("No Strand instance found !!"));
		assertTrue(runInProcess(delete).contains(" returned false"));
	}

	@Test
	public void helpPrintsTheUsage() throws Exception {
		// The help output comes from a child JVM run.
		String out = runProgram("-h").output();
		assertTrue(out, out.contains("usage: Usage:"));
		assertTrue(out, out.contains("-s,--strand_name <arg>"));
	}

	@Test
	public void inputErrorsPrintTheirMessageAndExitNonZero() throws Exception {
		// With no arguments at all, the program complains that no add/delete/list option was
		// given.
		assertFails("One of add/delete/list option should be given !!");
		assertFails("Only One of add/delete/list option should be given !!",
				"-l", "-d", "-s", "blog");
		assertFails("Please specify the Strand name !!", "-l");
		assertFails("Strand Name must be one of (blog,group,album)", "-l",
				"-s", "photo");
		// The first case gives -b without -e; the next gives -c without -p. Both carry the server
		// options.
		assertFails("Both begin and end user id range has to be specified  if partitioned !!",
				onServer("-a", "-s", "blog", "-c", "h", "-p", "1", "-f", "-b", "5"));
		assertFails("Both host and port of the strand instance have to be specified if add or delete !!",
				onServer("-a", "-s", "blog", "-c", "h"));
		// An unknown option is reported by the parser.
		assertFails("Parsing failed.  Reason: Unrecognized option: -q", "-q");
	}

	/**
	 * The program's output is used as the assertion message, so a failure shows what the program
	 * printed. Any non-zero exit code passes.
	 */
	private static void assertFails(String message, String... args)
			throws Exception {
		Run run = runProgram(args);
		assertNotEquals(run.output(), 0, run.exit());
		assertTrue(run.output(), run.output().contains(message));
	}
}

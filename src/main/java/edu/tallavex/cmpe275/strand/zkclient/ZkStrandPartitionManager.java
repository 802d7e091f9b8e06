/*
 * Command-line tool that lists, adds or removes instances of one strand group in ZooKeeper. It
 * parses the options, requires exactly one of list/add/delete, and checks the strand name against
 * blog, group and album before opening a ZkStrandClient, which also creates the group node if
 * absent. Listing prints each child's stored data; adding writes a persistent child named
 * host:port; deleting removes that child. Each input error prints a message and exits with -1.
 */
package edu.tallavex.cmpe275.strand.zkclient;

import java.util.List;

import org.I0Itec.zkclient.IZkChildListener;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ZkStrandPartitionManager {

	public static void main(String[] args) {

		Options options = new Options();

		options.addOption("l", "list", false,
				"List the strand instances with the partition description");
		options.addOption("s", "strand_name", true,
				"the strand name which you want to operate. Should be one of (blog,group,album)");

		options.addOption("a", "add new instance", false,
				"Add new Strand instance");

		options.addOption("d", "delete", false,
				"delete the strand instance from serving");

		options.addOption("c", "host", true,
				"strand server host (required if add or delete)");

		options.addOption("p", "port", true,
				"strand server port (required if add or delete)");

		options.addOption("x", "zk_host", true,
				"Zookeeper host (default : localhost)");
		options.addOption("y", "zk_port", true,
				"Zookeper port (default : 2181)");

		options.addOption("f", "partitioned", false,
				"Does the instance support partition");

		options.addOption(
				"b",
				"begin_range",
				true,
				"begin range of the userId (required if add/delete and the strand supports partitioning)");

		options.addOption(
				"e",
				"end_range",
				true,
				"end range of the userId (required if add/delete and the strand supports partitioning)");

		options.addOption("h", "help", false, "prints this message");

		CommandLineParser parser = new GnuParser();
		CommandLine line = null;
		try {

			line = parser.parse(options, args);
		} catch (ParseException exp) {
			System.err.println("Parsing failed.  Reason: " + exp.getMessage());
			System.exit(-1);
		}

		// Help is printed but the run continues, so -h alone still fails the mode check below and
		// exits with -1.
		if (line.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("Usage:", options);
		}

		boolean doList = line.hasOption("l");
		boolean doAdd = line.hasOption("a");
		boolean doRemove = line.hasOption("d");

		// Counting the flags rejects both none and more than one; for example -l -a gives 2 and
		// exits.
		int modeCount = 0;
		if (doList)
			modeCount++;
		if (doAdd)
			modeCount++;
		if (doRemove)
			modeCount++;

		if (modeCount != 1) {
			if (modeCount == 0) {
				System.err
						.println("One of add/delete/list option should be given !!");
			} else {
				System.err
						.println("Only One of add/delete/list option should be given !!");
			}

			System.exit(-1);
		}

		String zkHost = "localhost";
		String zkPort = "2181";

		if (line.hasOption("x")) {
			zkHost = line.getOptionValue("x");
		}

		if (line.hasOption("y")) {
			zkPort = line.getOptionValue("y");
		}

		if (!line.hasOption("s")) {
			System.err.println("Please specify the Strand name !!");
			System.exit(-1);
		}

		String strandName = line.getOptionValue("s");

		// enforce it to be (blog,group,album)
		if (!strandName.equalsIgnoreCase("blog")
				&& !strandName.equalsIgnoreCase("group")
				&& !strandName.equalsIgnoreCase("album")) {
			System.err.println("Strand Name must be one of (blog,group,album)");
			System.exit(-1);
		}

		ZkServerStrandConfig conf = new ZkServerStrandConfig(zkHost, zkPort);

		System.out.println("Using Zk Server settings :" + conf);

		ZkStrandClient client = new ZkStrandClient(strandName, conf);
		if (doList) {
			// The no-op listener is subscribed only for the return value, the group's current
			// children; the null check covers a missing group path.
			List<String> childrenNames = client
					.subscribeToGroupNotification(new DummyListener());
			if (null != childrenNames && !childrenNames.isEmpty()) {
				for (String s : childrenNames) {
					System.out.println("Details for instance (" + s + ") :"
							+ client.getNodeData(s));
				}
			} else {
				System.out.println("No Strand instance found !!");
			}
		}

		if (doAdd || doRemove) {
			if (!line.hasOption("c") || !line.hasOption("p")) {
				System.err
						.println("Both host and port of the strand instance have to be specified if add or delete !!");
				System.exit(-1);
			}

			String host = line.getOptionValue("c");
			String port = line.getOptionValue("p");

			boolean partitioned = false;
			if (line.hasOption("f")) {
				partitioned = true;
			}

			// -1 stays in both bounds when not partitioned, where the decision maker ignores the
			// range. Integer.parseInt means a non-numeric or out-of-int value ends the run with a
			// NumberFormatException.
			int begin = -1;
			int end = -1;
			if (partitioned) {
				if (!line.hasOption("b") || !line.hasOption("e")) {
					System.err
							.println("Both begin and end user id range has to be specified  if partitioned !!");
					System.exit(-1);
				}

				String beginStr = line.getOptionValue("b");
				String endStr = line.getOptionValue("e");

				begin = Integer.parseInt(beginStr);
				end = Integer.parseInt(endStr);
			}

			ZkStrandNodeData node = new ZkStrandNodeData(host + ":" + port,
					partitioned, begin, end, null);

			if (doAdd) {
				System.out.println("Adding node (permanent):" + node);
				// Registered as persistent rather than ephemeral so the entry outlives this
				// short-lived process's ZooKeeper session.
				client.register(false, node);
			} else {
				System.out.println("Removing node :" + node);
				// Deletion needs only host:port to find the child; the node built above serves
				// just the printed messages. ZkClient's delete returns false when no such child
				// existed.
				boolean success = client.deregister(host, port);
				System.out.println("Removing node :" + node + " returned "
						+ success);

			}
		}
	}

	private static class DummyListener implements IZkChildListener {

		@Override
		public void handleChildChange(String parentPath,
				List<String> currentChilds) throws Exception {

		}
	}

}

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a fixed number of worker children under one ZooKeeper path by launching replacement
 * processes over ssh whenever that child count drops. Call connectToZookeeper, then
 * startWatchingWorkers, then run, which blocks until the session leaves the connected state, and
 * finally close.
 */
public class Autohealer implements Watcher {
    private static final Logger logger = LoggerFactory.getLogger(Autohealer.class);
    private static final String ZOOKEEPER_ADDRESS = "127.0.0.1:2181,127.0.0.1:2182,127.0.0.1:2183";
    private static final int SESSION_TIMEOUT = 3000;
    private static final String WORKERS_PATH = "/workers";

    /**
     * Relative paths are resolved against the current directory in startNewWorker, so the remote
     * command always receives an absolute path.
     */
    private final String pathToWorkerJar;
    private final int numberOfWorkers;
    /**
     * Also serves as the monitor that run waits on and process notifies, so it must be set by
     * connectToZookeeper before run is called.
     */
    private ZooKeeper zooKeeper;
    /**
     * Candidate ssh hosts for new workers; selectNodeForWorker picks among them by index.
     */
    private final List<String> physicalNodes = Arrays.asList("node1", "node2", "node3");

    public Autohealer(int numberOfWorkers, String pathToWorkerJar) {
        this.numberOfWorkers = numberOfWorkers;
        this.pathToWorkerJar = pathToWorkerJar;
    }

    public void connectToZookeeper() throws IOException {
        this.zooKeeper = new ZooKeeper(ZOOKEEPER_ADDRESS, SESSION_TIMEOUT, this);
        logger.info("Connecting to ZooKeeper ensemble: {}", ZOOKEEPER_ADDRESS);
    }

    /**
     * The launch check runs before the watch is registered, so children that change between the
     * two calls are only noticed at the next change event.
     */
    public void startWatchingWorkers() throws KeeperException, InterruptedException {
        // Create parent node if it doesn't exist
        if (zooKeeper.exists(WORKERS_PATH, false) == null) {
            zooKeeper.create(WORKERS_PATH, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.PERSISTENT);
            logger.info("Created parent znode: {}", WORKERS_PATH);
        }

        // Initial check and launch
        checkAndLaunchWorkers();

        // Set up watch for children
        zooKeeper.getChildren(WORKERS_PATH, this);
    }

    /**
     * Returns only after process calls notifyAll for a connection state other than SyncConnected.
     */
    public void run() throws InterruptedException {
        synchronized (zooKeeper) {
            zooKeeper.wait();
        }
    }

    public void close() throws InterruptedException {
        zooKeeper.close();
        logger.info("ZooKeeper connection closed");
    }

    @Override
    public void process(WatchedEvent event) {
        // Connection-state events return early and do not re-register the children watch.
        if (event.getType() == Event.EventType.None) {
            // Connection state changed
            if (event.getState() == Event.KeeperState.SyncConnected) {
                logger.info("Successfully connected to ZooKeeper");
            } else {
                synchronized (zooKeeper) {
                    logger.warn("Disconnected from ZooKeeper");
                    zooKeeper.notifyAll();
                }
            }
            return;
        }

        if (event.getType() == Event.EventType.NodeChildrenChanged &&
                event.getPath().equals(WORKERS_PATH)) {
            try {
                logger.info("Workers changed, checking cluster health...");
                checkAndLaunchWorkers();
            } catch (Exception e) {
                logger.error("Error checking/launching workers", e);
            }
        }

        // Reset watch
        try {
            // ZooKeeper watches fire once, so the watch is set again after each handled event to
            // keep receiving child changes.
            zooKeeper.getChildren(WORKERS_PATH, this);
        } catch (Exception e) {
            logger.error("Failed to reset watch", e);
        }
    }

    /**
     * With numberOfWorkers 5 and 3 children, toLaunch is 2 and two workers are started. Extra
     * children make toLaunch negative, and nothing is stopped.
     */
    private void checkAndLaunchWorkers() throws KeeperException, InterruptedException {
        // Reads without a watch, because the watch is managed separately by startWatchingWorkers
        // and process.
        List<String> children = zooKeeper.getChildren(WORKERS_PATH, false);
        int currentWorkers = children.size();
        int toLaunch = numberOfWorkers - currentWorkers;

        if (toLaunch > 0) {
            logger.info("Need to launch {} new worker(s)", toLaunch);
            for (int i = 0; i < toLaunch; i++) {
                try {
                    String node = selectNodeForWorker(currentWorkers + i);
                    startNewWorker(node);
                } catch (IOException e) {
                    logger.error("Failed to start new worker", e);
                }
            }
        } else {
            logger.debug("All workers are running, no action needed");
        }
    }

    private String selectNodeForWorker(int currentWorkers) {
        // Simple round-robin strategy
        int idx = currentWorkers % physicalNodes.size();
        return physicalNodes.get(idx);
    }

    private void startNewWorker(String node) throws IOException {
        File file = new File(pathToWorkerJar);
        String command = String.format("ssh %s java -jar %s", node, file.getAbsolutePath());

        logger.info("Launching worker on {}: {}", node, command);
        // The jar's parent directory becomes the working directory. When the path has no parent,
        // getParentFile returns null and the process inherits the current directory.
        new ProcessBuilder(command.split(" ")).directory(file.getParentFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().getOutputStream().close();
    }
}

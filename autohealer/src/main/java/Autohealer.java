/*
 * Keeps a target number of worker processes running by watching the children of the workers znode
 * in ZooKeeper and launching workers over ssh when there are too few. The expected order is
 * connectToZookeeper, then startWatchingWorkers, then run, which blocks until process sees a
 * connection state other than SyncConnected and wakes it; close ends the session. Each
 * children-changed event runs checkAndLaunchWorkers and registers the watch again. The ZooKeeper
 * handle is shared by the event thread and the blocked caller, and also serves as their
 * wait/notify monitor.
 */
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
 * The Autohealer monitors worker health and maintains the desired number of workers.
 * It watches the /workers parent znode for child changes and starts replacement workers
 * when workers die or disconnect.
 */
public class Autohealer implements Watcher {
    private static final Logger logger = LoggerFactory.getLogger(Autohealer.class);
    
    // ZooKeeper connection configuration
    private static final String ZOOKEEPER_ADDRESS = "127.0.0.1:2181,127.0.0.1:2182,127.0.0.1:2183";
    /**
     * Session timeout in milliseconds, passed to the ZooKeeper constructor.
     */
    private static final int SESSION_TIMEOUT = 3000;
    private static final String WORKERS_PATH = "/workers";
    
    private final String pathToWorkerJar;
    /**
     * Compared against the number of child znodes, so every child is counted as a live worker
     * whatever its data.
     */
    private final int numberOfWorkers;
    private ZooKeeper zooKeeper;
    
    // For simulation: physical node addresses
    private final List<String> physicalNodes = Arrays.asList(
        "node1", "node2", "node3"
    );
    
    public static void main(String[] args) throws IOException, KeeperException, InterruptedException {
        if (args.length != 2) {
            System.out.println("Usage: java -jar autohealer.jar <number of workers> <path to worker jar>");
            return;
        }
        Autohealer autohealer = new Autohealer(Integer.parseInt(args[0]), args[1]);
        autohealer.connectToZookeeper();
        autohealer.startWatchingWorkers();
        autohealer.run();
        autohealer.close();
    }
    
    public Autohealer(int numberOfWorkers, String pathToWorkerJar) {
        this.numberOfWorkers = numberOfWorkers;
        this.pathToWorkerJar = pathToWorkerJar;
    }
    
    /**
     * Starts connecting to the ZooKeeper cluster.
     * The connection result is reported asynchronously through {@link #process(WatchedEvent)}.
     */
    public void connectToZookeeper() throws IOException {
        // Passing this as the default watcher routes connection events, and watches set with this,
        // to process; the constructor returns before the session is established.
        zooKeeper = new ZooKeeper(ZOOKEEPER_ADDRESS, SESSION_TIMEOUT, this);
        logger.info("Connecting to ZooKeeper ensemble: {}", ZOOKEEPER_ADDRESS);
    }
    
    /**
     * Initializes the monitoring service by:
     * 1. Ensuring the /workers parent znode exists
     * 2. Checking and launching workers to meet the desired count
     * 3. Setting a watch on the parent znode
     */
    public void startWatchingWorkers() throws KeeperException, InterruptedException {
        // Ensure parent znode exists
        if (zooKeeper.exists(WORKERS_PATH, false) == null) {
            // Created empty, with an open ACL, and persistent so it outlives this session; if
            // another client creates it after the exists check, create throws a NodeExists
            // KeeperException to the caller.
            zooKeeper.create(WORKERS_PATH, new byte[0], 
                           ZooDefs.Ids.OPEN_ACL_UNSAFE, 
                           CreateMode.PERSISTENT);
            logger.info("Created parent znode: {}", WORKERS_PATH);
        }
        
        // Check and start workers if needed
        checkAndLaunchWorkers();
        
        // Set watch on parent znode for changes
        zooKeeper.getChildren(WORKERS_PATH, this);
    }
    
    /**
     * Blocks until the connection to ZooKeeper is lost.
     * Meanwhile, worker changes are handled via the Watcher mechanism.
     */
    public void run() throws InterruptedException {
        // Waits on the handle's monitor; only the notifyAll in process, on a non-SyncConnected
        // state, releases it.
        synchronized (zooKeeper) {
            zooKeeper.wait();
        }
    }
    
    /**
     * Closes the ZooKeeper connection.
     */
    public void close() throws InterruptedException {
        zooKeeper.close();
        logger.info("ZooKeeper connection closed");
    }
    
    /**
     * Implementation of the Watcher interface's process method.
     * Handles two types of events:
     * 1. Connection state changes (connect, disconnect)
     * 2. Child changes in the /workers parent znode
     * 
     * For child changes, it checks the current number of workers and starts
     * new ones if necessary to maintain the desired count.
     */
    @Override
    public void process(WatchedEvent event) {
        // EventType.None marks a session-state change rather than a znode event, and such events
        // carry no path.
        if (event.getType() == Event.EventType.None) {
            // Connection state changed
            if (event.getState() == Event.KeeperState.SyncConnected) {
                logger.info("Successfully connected to ZooKeeper");
            } else {
                // Disconnected, Expired and any other non-SyncConnected state all wake run; the
                // lock is required because notifyAll must hold the monitor.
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
        
        // Reset the watch for future changes
        try {
            // ZooKeeper watches fire only once, so this re-registers after every event that is not
            // a session-state change, including events for other paths.
            zooKeeper.getChildren(WORKERS_PATH, this);
        } catch (Exception e) {
            logger.error("Failed to reset watch", e);
        }
    }
    
    /**
     * Checks the current number of active workers and launches new ones if needed.
     * This method is called both during initialization and when worker changes are detected.
     */
    private void checkAndLaunchWorkers() throws KeeperException, InterruptedException {
        // Reads without a watch; the callers set the watch separately afterwards.
        List<String> children = zooKeeper.getChildren(WORKERS_PATH, false);
        int currentWorkers = children.size();
        
        // Example: a target of 3 with 1 child gives toLaunch = 2; a surplus gives zero or less,
        // and no workers are stopped.
        int toLaunch = numberOfWorkers - currentWorkers;
        if (toLaunch > 0) {
            logger.info("Need to launch {} new worker(s)", toLaunch);
            for (int i = 0; i < toLaunch; i++) {
                try {
                    // Each launch counts the ones before it: with 1 child and 3 nodes, the two
                    // launches go to node2 and node3.
                    String node = selectNodeForWorker(currentWorkers + i);
                    startNewWorker(node);
                } catch (IOException e) {
                    // A failed launch is logged and the loop goes on with the remaining launches.
                    logger.error("Failed to start new worker", e);
                }
            }
        } else {
            logger.debug("All workers are running, no action needed");
        }
    }
    
    /**
     * For simulation purposes, picks a physical node based on the current number of workers.
     */
    private String selectNodeForWorker(int currentWorkers) {
        // Simple round-robin distribution for simulation
        int idx = currentWorkers % physicalNodes.size();
        return physicalNodes.get(idx);
    }
    
    /**
     * Starts a new worker process on the specified node using SSH.
     */
    private void startNewWorker(String node) throws IOException {
        File file = new File(pathToWorkerJar);
        // The absolute path resolved on this machine is passed to the remote node as is.
        String command = String.format("ssh %s java -jar %s", node, file.getAbsolutePath());
        logger.info("Launching worker on {}: {}", node, command);
        // The command is split on spaces, inherits this process's environment and runs in the jar's
        // parent directory; the child process is not waited on, its output is discarded and its
        // input closed.
        new ProcessBuilder(command.split(" ")).directory(file.getParentFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().getOutputStream().close();
    }
}

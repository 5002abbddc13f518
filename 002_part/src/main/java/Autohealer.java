/*
 * Keeps a target number of worker processes running by counting the children of a ZooKeeper parent
 * znode and launching any shortfall over ssh. Callers connect first, then start watching, which
 * creates the parent if it is absent, runs one check and arms a children watch. Each children
 * change re-runs the check from the watcher callback, which then re-arms the watch because
 * ZooKeeper watches fire only once. The ZooKeeper handle also serves as the monitor that run
 * blocks on until a non-connected state event wakes it.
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

public class Autohealer implements Watcher {
    private static final Logger logger = LoggerFactory.getLogger(Autohealer.class);

    private static final String ZOOKEEPER_ADDRESS = "127.0.0.1:2181,127.0.0.1:2182,127.0.0.1:2183";
    /**
     * Session timeout in milliseconds, passed to the ZooKeeper client.
     */
    private static final int SESSION_TIMEOUT = 3000;
    private static final String WORKERS_PATH = "/workers";

    private final String pathToWorkerJar;
    private final int numberOfWorkers;
    private ZooKeeper zooKeeper;

    // Список узлов кластера
    private final List<String> physicalNodes = Arrays.asList("node1", "node2", "node3");

    public Autohealer(int numberOfWorkers, String pathToWorkerJar) {
        this.numberOfWorkers = numberOfWorkers;
        this.pathToWorkerJar = pathToWorkerJar;
    }

    public void connectToZookeeper() throws IOException {
        // Returns before the session is established; the SyncConnected event arrives later in
        // process.
        this.zooKeeper = new ZooKeeper(ZOOKEEPER_ADDRESS, SESSION_TIMEOUT, this);
        logger.info("Connecting to ZooKeeper ensemble: {}", ZOOKEEPER_ADDRESS);
    }

    public void startWatchingWorkers() throws KeeperException, InterruptedException {
        // Создаем корневую ноду если её нет
        if (zooKeeper.exists(WORKERS_PATH, false) == null) {
            // Persistent, so the parent outlives this session; workers register beneath it.
            zooKeeper.create(WORKERS_PATH, new byte[0],
                    ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.PERSISTENT);
            logger.info("Created parent znode: {}", WORKERS_PATH);
        }

        // Проверяем текущее состояние
        checkAndLaunchWorkers();

        // Устанавливаем вотч
        zooKeeper.getChildren(WORKERS_PATH, this);
    }

    public void run() throws InterruptedException {
        // Blocks the caller until process calls notifyAll on this same object.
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
        // Connection-state events carry no znode path, so they return before the path check below.
        if (event.getType() == Event.EventType.None) {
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

        // Всегда переустанавливаем вотч
        try {
            // Re-arms the one-shot children watch; if this fails, later changes go unobserved.
            zooKeeper.getChildren(WORKERS_PATH, this);
        } catch (Exception e) {
            logger.error("Failed to reset watch", e);
        }
    }

    private void checkAndLaunchWorkers() throws KeeperException, InterruptedException {
        // Reads without a watch, so the check itself never adds another watch registration.
        List<String> children = zooKeeper.getChildren(WORKERS_PATH, false);
        int currentWorkers = children.size();
        // For example, a target of 5 with 3 children gives 2 launches. Zero or a negative value
        // launches nothing, and no surplus worker is stopped.
        int toLaunch = numberOfWorkers - currentWorkers;

        if (toLaunch > 0) {
            logger.info("Need to launch {} new worker(s)", toLaunch);
            for (int i = 0; i < toLaunch; i++) {
                try {
                    // Each launch failure is logged and the loop continues with the next launch.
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
        // Узел выбирается по кругу по текущему числу воркеров
        int idx = currentWorkers % physicalNodes.size();
        // The index is the worker count, children plus the launches before this one, modulo the
        // node list size, so 4 workers over 3 nodes gives index 1, "node2".
        return physicalNodes.get(idx);
    }

    private void startNewWorker(String node) throws IOException {
        File file = new File(pathToWorkerJar);
        String command = String.format("ssh %s java -jar %s", node, file.getAbsolutePath());

        logger.info("Launching worker on {}: {}", node, command);
        // Runs the command in the jar's directory; a null parent directory makes the process
        // inherit this JVM's working directory. The started process is not waited on; its output
        // is discarded and its input closed.
        new ProcessBuilder(command.split(" ")).directory(file.getParentFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().getOutputStream().close();
    }
}

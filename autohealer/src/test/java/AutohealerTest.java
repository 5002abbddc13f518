/*
 * Runs the Autohealer against a three-server ZooKeeper ensemble that is built fresh for each test,
 * and uses a separate client session to create and delete children of /workers. Each test calls
 * start to connect the Autohealer and set its watch, then reads the recorded launches back through
 * launches. Teardown closes the Autohealer first, then the client, then the ensemble.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingCluster;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Autohealer against a real ensemble on 127.0.0.1:2181-2183; the ssh first on PATH
 * (src/test/bin) records each launch in ssh.log in the folder it is started in.
 */
class AutohealerTest {
    @TempDir
    Path dir;
    private TestingCluster cluster;
    private ZooKeeper client;
    private Autohealer autohealer;
    private Thread running;

    @BeforeEach
    void startEnsemble() throws Exception {
        List<InstanceSpec> specs = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            // Server id gives client port 2181-2183, election port 3888-3890 and quorum port
            // 2888-2890. The fixed client ports are the addresses the worker connects to.
            specs.add(new InstanceSpec(null, 2180 + id, 3887 + id, 2887 + id, true, id));
        }
        cluster = new TestingCluster(specs);
        cluster.start();
        // The ensemble answers ConnectionLoss until its leader is elected: wait until each server
        // answers, as the Autohealer may connect to any of them.
        for (InstanceSpec spec : specs) {
            try (ZooKeeper server = new ZooKeeper(spec.getConnectString(), 3000, event -> { })) {
                // Tries up to 301 times, 100 ms apart, which is about 30 seconds per server,
                // before the last ConnectionLoss is rethrown.
                for (int i = 0; ; i++) {
                    try {
                        server.exists("/", false);
                        break;
                    } catch (KeeperException.ConnectionLossException e) {
                        if (i == 300) {
                            throw e;
                        }
                        Thread.sleep(100);
                    }
                }
            }
        }
        // Uses the connect string for all three servers, so this session can fail over like the
        // Autohealer's.
        client = new ZooKeeper(cluster.getConnectString(), 3000, event -> { });
    }

    @AfterEach
    void stopEnsemble() throws Exception {
        if (autohealer != null) {
            // Stays null only if the Autohealer constructor threw inside start.
            autohealer.close();
        }
        client.close();
        cluster.close();
    }

    @Test
    void startCreatesWorkersAndLaunchesTheShortfall() throws Exception {
        Path jar = dir.resolve("worker.jar");
        start(2, jar.toString());
        assertNotNull(client.exists("/workers", false));
        // With no children and a target of two, both launches are expected. Each line is the start
        // folder, the host and the command.
        assertEquals(List.of(dir + " node1 java -jar " + jar, dir + " node2 java -jar " + jar),
                launches(2));
    }

    @Test
    void deletedWorkerIsReplacedEachTime() throws Exception {
        List<String> workers = createWorkers(3);
        String jar = dir.resolve("worker.jar").toString();
        start(3, jar);
        client.delete(workers.get(0), -1);
        // One deletion among three workers leaves a shortfall of one, so one launch is expected.
        assertEquals(List.of(dir + " node3 java -jar " + jar), launches(1));
        client.delete(workers.get(1), -1);
        // ssh.log is cumulative, so this check still sees the first launch alongside the two new
        // ones.
        assertEquals(List.of(dir + " node2 java -jar " + jar, dir + " node3 java -jar " + jar,
                dir + " node3 java -jar " + jar), launches(3));
    }

    @Test
    void surplusLaunchesNothing() throws Exception {
        createWorkers(2);
        start(1, dir.resolve("worker.jar").toString());
        // Two workers already exceed the target of one, so launches waits its full five seconds
        // and must find no log.
        assertEquals(List.of(), launches(1));
    }

    @Test
    void runReturnsOnceTheEnsembleGoesAwayAndCloseEndsTheSession() throws Exception {
        start(0, dir.resolve("worker.jar").toString());
        cluster.stop();
        // Losing the ensemble must make run return; the join waits at most 30 s.
        running.join(30000);
        assertFalse(running.isAlive());
        // close must also finish while no server is reachable.
        assertTimeoutPreemptively(Duration.ofSeconds(30), autohealer::close);
    }

    @Test
    void failedLaunchIsLoggedAndTheLoopGoesOn() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush pushes each message straight into the buffer. Stderr is restored right after
        // start, so both failures must be logged before start returns.
        System.setErr(new PrintStream(log, true));
        try {
            start(2, dir.resolve("missing/worker.jar").toString());
        } finally {
            System.setErr(err);
        }
        // The -1 limit keeps trailing empty pieces, so two messages give three pieces and a count
        // of two.
        assertEquals(2, log.toString().split("Failed to start new worker", -1).length - 1);
        assertTrue(running.isAlive());
    }

    private List<String> createWorkers(int count) throws Exception {
        // Each test has a new ensemble, so /workers does not exist yet. This fails with NodeExists
        // if called twice in one test.
        client.create("/workers", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        List<String> workers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // create returns the full sequential path, which deleteWorkerIsReplacedEachTime later
            // deletes.
            workers.add(client.create("/workers/worker_", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.EPHEMERAL_SEQUENTIAL));
        }
        return workers;
    }

    /** Starts the Autohealer as main does, with run() on a thread of its own. */
    private void start(int numberOfWorkers, String pathToWorkerJar) throws Exception {
        autohealer = new Autohealer(numberOfWorkers, pathToWorkerJar);
        autohealer.connectToZookeeper();
        autohealer.startWatchingWorkers();
        running = new Thread(() -> {
            try {
                autohealer.run();
            } catch (InterruptedException e) {
                // Puts the interrupt flag back before the thread ends.
                Thread.currentThread().interrupt();
            }
        });
        // Daemon, so a run that never returns cannot keep the JVM alive.
        running.setDaemon(true);
        running.start();
    }

    /** The launches recorded, sorted, once there are count of them, or after five seconds. */
    private List<String> launches(int count) throws Exception {
        Path log = dir.resolve("ssh.log");
        // A missing file counts as no launches. The loop sleeps at most 50 times of 100 ms each.
        for (int i = 0; i < 50 && (!Files.exists(log) || Files.readAllLines(log).size() < count); i++) {
            Thread.sleep(100);
        }
        // Sorted because launches may be written in any order.
        return Files.exists(log) ? Files.readAllLines(log).stream().sorted().toList() : List.of();
    }
}

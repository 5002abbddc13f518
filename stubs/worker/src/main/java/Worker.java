/*
 * Stand-in for the user's worker jar: registers an EPHEMERAL_SEQUENTIAL child of /workers on the
 * Autohealer's ensemble and stays alive until it is killed.
 */
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class Worker {
    public static void main(String[] args) throws Exception {
        ZooKeeper zooKeeper = new ZooKeeper("127.0.0.1:2181,127.0.0.1:2182,127.0.0.1:2183", 3000, event -> { });
        zooKeeper.create("/workers/worker_", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.EPHEMERAL_SEQUENTIAL);
        Thread.sleep(Long.MAX_VALUE);
    }
}

package unnamed;

/**
 * Runs one operation of an ActionListener off the event thread.
 */
public class TaskThread extends Thread {
    private ActionListener target;
    private int operation;
    private Object param;

    public TaskThread(ActionListener target, int operation, Object param) {
        this.target = target;
        this.operation = operation;
        this.param = param;
    }

    public void run() {
        this.target.runTask(this.operation, this.param);
    }
}

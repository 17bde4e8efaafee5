package unnamed;

/**
 * TaskThread's target: slow work by operation number.
 */
public interface ActionListener {
    void runTask(int operation, Object param);
}

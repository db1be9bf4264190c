package app.solver;

/**
 * A variable of the solver. strengthVector holds its coefficients at the nine priority levels; id
 * must be distinct per variable and strength is the level it starts at in a goal (0..8).
 */
public class SolverVariable {
    public int id;
    public int strength;
    public boolean inGoal = false;
    public float[] strengthVector = new float[9];

    /**
     * Called by a goal row once the variable has joined it; nothing to do here.
     */
    public void addToGoal(ArrayRow row) {
    }

    @Override
    public String toString() {
        return "v" + id;
    }
}

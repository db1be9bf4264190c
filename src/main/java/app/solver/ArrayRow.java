package app.solver;

/**
 * Row of the solver: a constant plus coefficients of variables, with the row's own variable.
 * Only what PriorityGoalRow builds on is here; a plain row has no behaviour of its own yet.
 */
public class ArrayRow {
    public float constant = 0;
    public SolverVariable variable;
    public RowVariables variables;

    public ArrayRow(SolverConfig config) {
    }

    public SolverVariable getPivotCandidate(LinearSystem system, boolean[] avoid) {
        return null;
    }

    public void initialize(SolverVariable variable) {
    }

    public void clear() {
    }

    public boolean isEmpty() {
        return variable == null;
    }

    public void updateFromRow(LinearSystem system, ArrayRow definition, boolean removeFromDefinition) {
    }
}

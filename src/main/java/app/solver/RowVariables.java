package app.solver;

/**
 * The entries of a row: entry i is a variable and its coefficient.
 */
public interface RowVariables {
    int size();

    float valueAt(int i);

    SolverVariable variableAt(int i);
}

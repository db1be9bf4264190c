package app.solver;

/**
 * Settings handed to a row when it is made; rows take it as a parameter only.
 */
public class SolverConfig {
}

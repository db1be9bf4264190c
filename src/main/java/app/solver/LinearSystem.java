package app.solver;

/**
 * The system a row belongs to; rows take it as a parameter only.
 */
public class LinearSystem {
}

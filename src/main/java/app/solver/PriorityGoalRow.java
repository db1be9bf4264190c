package app.solver;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Goal row of the solver. Each variable in it carries coefficients for nine
 * levels in its strength vector, compared from the last level down.
 */
public class PriorityGoalRow extends ArrayRow {

    public int capacity = 128;
    public SolverVariable[] rows = new SolverVariable[128];
    public SolverVariable[] sortArray = new SolverVariable[128];
    public int rowCount = 0;
    /**
     * cursor is shared scratch state, so every method that uses it assigns cursor.variable first.
     */
    public VariableCursor cursor = new VariableCursor();

    public class VariableCursor {
        public SolverVariable variable;

        @Override
        public String toString() {
            String result = "[ ";
            if (variable != null) {
                for (int i = 0; i < 9; i++) {
                    result += variable.strengthVector[i] + " ";
                }
            }
            // With no variable the output is "[ ] null".
            result += "] " + variable;
            return result;
        }
    }

    public PriorityGoalRow(SolverConfig config) {
        super(config);
    }

    @Override
    public SolverVariable getPivotCandidate(LinearSystem linearSystem, boolean[] avoid) {
        // Index into rows of the best candidate so far. -1 means none was found, which returns
        // null.
        int pivot = -1;
        for (int i = 0; i < rowCount; i++) {
            SolverVariable variable = rows[i];
            // The flags are indexed by variable.id, so the array must be longer than every id in
            // the goal.
            if (avoid[variable.id]) { // variables flagged in the array are skipped
                continue;
            }
            cursor.variable = variable;
            if (pivot == -1) { // no candidate yet
                boolean isNegative = false; // the candidate qualifies if its first nonzero level, from the last one down, is negative
                for (int j = 8; j >= 0; j--) {
                    float value = cursor.variable.strengthVector[j];
                    if (value > 0) {
                        break;
                    } else if (value < 0) {
                        isNegative = true;
                        break;
                    }
                }
                if (isNegative) {
                    pivot = i;
                }
            } else { // have already found a candidate, so need to compare if this one is a better candidate
                // A held candidate is replaced only by one that is strictly smaller at the highest
                // level where the two differ. Ties keep the earlier index, and any replacement
                // also has a negative leading level.
                SolverVariable pivotVariable = rows[pivot];
                boolean betterCandidate = false;
                for (int j = 8; j >= 0; j--) {
                    float current = pivotVariable.strengthVector[j];
                    float candidate = cursor.variable.strengthVector[j];
                    if (candidate == current) { // same coefficient at this level, so compare the next one
                        continue;
                    }
                    if (candidate < current) { // select this candidate if it has a lower coefficient in the highest
                        betterCandidate = true; // level that the levels differ.
                    }
                    break;
                }
                if (betterCandidate) {
                    pivot = i;
                }
            }
        }
        if (pivot == -1) {
            return null;
        }

        return rows[pivot];
    }

    @Override
    public void initialize(SolverVariable variable) {
        cursor.variable = variable;
        Arrays.fill(cursor.variable.strengthVector, 0f);
        // Only the level of the variable's strength (0..8) starts at 1.
        cursor.variable.strengthVector[variable.strength] = 1f;
        addVariable(variable);
    }

    @Override
    public void clear() {
        // Slots past rowCount keep old references but are never read.
        rowCount = 0;
        constant = 0;
    }

    @Override
    public boolean isEmpty() {
        return rowCount == 0;
    }

    @Override
    public void updateFromRow(LinearSystem linearSystem, ArrayRow tableauRow, boolean removeRow) {
        // Folds the strength vector of the given row's variable, scaled by each coefficient,
        // into the variables of that row, then drops the row's variable from the goal.
        SolverVariable pivotCandidate = tableauRow.variable;

        if (pivotCandidate == null) {
            return;
        }

        RowVariables subject = tableauRow.variables;
        int subjectSize = subject.size();
        for (int i = 0; i < subjectSize; i++) {
            float value = subject.valueAt(i);
            SolverVariable variable = subject.variableAt(i);
            cursor.variable = variable;

            boolean removeVariable = true;
            if (variable.inGoal) { // the variable is already part of the goal
                for (int j = 0; j < 9; j++) {
                    // Example: if the pivot's level 2 is 1 and value is -0.5, this variable's
                    // level 2 drops by 0.5. A result such as 0.00005 is then cleared to 0.
                    this.cursor.variable.strengthVector[j] += pivotCandidate.strengthVector[j] * value;
                    if (Math.abs(this.cursor.variable.strengthVector[j]) < 0.0001f) { // treat tiny coefficients as 0
                        this.cursor.variable.strengthVector[j] = 0f;
                    } else {
                        removeVariable = false; // there still are nonzero coefficients, so don't remove the variable.
                    }
                }
                if (removeVariable) { // all coefficients are 0
                    removeVariable(this.cursor.variable);
                }
                removeVariable = false; // already in the goal, so nothing to add
            } else {
                // A variable new to the goal takes the pivot's vector scaled by value. It is added
                // even when every scaled level came out 0.
                for (int j = 0; j < 9; j++) {
                    float strength = pivotCandidate.strengthVector[j];
                    if (strength != 0f) {
                        float tableauValue = strength * value;
                        if (Math.abs(tableauValue) < 0.0001f) {
                            tableauValue = 0f;
                        }
                        this.cursor.variable.strengthVector[j] = tableauValue;
                    } else {
                        this.cursor.variable.strengthVector[j] = 0f;
                    }
                }
            }

            if (removeVariable) { // the variable was not in the goal yet, so add it
                addVariable(variable);
            }

            // The row's constant is added once per entry, scaled by that entry's coefficient.
            this.constant += tableauRow.constant * value;
        }

        // The row's own variable leaves the goal only after its vector has been spread over the
        // entries. If it was not in the goal, nothing changes.
        removeVariable(pivotCandidate);
    }

    public final void addVariable(SolverVariable variable) {
        // Storage doubles when full, e.g. the 129th variable grows rows from 128 to 256 slots.
        if (rowCount + 1 > rows.length) {
            rows = Arrays.copyOf(rows, rows.length * 2);
            sortArray = Arrays.copyOf(rows, rows.length * 2);
        }

        rows[rowCount] = variable;
        rowCount++;

        if (rowCount > 1 && rows[rowCount - 2].id > variable.id) { // requires sorting
            for (int i = 0; i < rowCount; i++) {
                sortArray[i] = rows[i];
            }

            Arrays.sort(sortArray, 0, rowCount, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    SolverVariable one = (SolverVariable) o1;
                    SolverVariable two = (SolverVariable) o2;
                    return one.id - two.id;
                }

            });
            for (int i = 0; i < rowCount; i++) {
                rows[i] = sortArray[i];
            }
        }

        variable.inGoal = true;
        variable.addToGoal(this);
    }

    /**
     * Matches by identity and removes only the first match. The tail shifts left so the order is
     * kept. An absent variable changes nothing.
     */
    public final void removeVariable(SolverVariable variable) {
        for (int i = 0; i < rowCount; i++) {
            if (rows[i] == variable) {
                for (int j = i; j < rowCount - 1; j++) {
                    rows[j] = rows[j + 1];
                }
                rowCount--;
                variable.inGoal = false;
                return;
            }
        }
    }

    @Override
    public String toString() {
        String result = "";
        result += " goal -> (" + constant + ") : ";
        for (int i = 0; i < rowCount; i++) {
            SolverVariable variable = rows[i];
            this.cursor.variable = variable;
            result += cursor + " ";
        }
        return result;
    }


}

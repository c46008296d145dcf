package com.torvoto.np.lp;

import com.torvoto.la.LaConstants;

/**
 * LpConstants
 *
 */
public interface LpConstants extends LaConstants {
    /**
     * Enumeration of objective function type
     */
    public enum ObjectiveType {
        LP_MINIMIZE,
        LP_MAXIMIZE
    }

    /**
     * Enumeration of constraint type expression
     */
    public enum ConstraintType {
        EQ,                     /* equal */
        LE,                     /* less than or equal */
        GE                      /* greater than or equal */
    }

    /**
     * Enumeration of status
     */
    public enum LpStatus {
        LP_OPTIMAL,
        LP_FEASIBLE,
        LP_INFEASIBLE,
        LP_UNBOUND,
        LP_CREATED,
        LP_CALCULATING,
        LP_UNKNOWN
    }

    /**
     * Enumeration of status; used by artificial variable method.
     */
    public enum LpArtStatus {
        LP_ART_PROB_SOLVED,
        LP_NON_ZERO_OBJ_VAL,
        LP_NON_ZERO_ART_VAR
    }
    
    /**
     * Interface fields are implicitly public static final, so any class implementing LpConstants
     * can use these unqualified, along with those inherited from LaConstants.
     */
    public final static int LP_MAX_ITER_COUNT = 50;
    public final static double LP_IS_ZERO_THRESHOLD = 1e-10;
}

// Stand-in for the outside library com.atlassian.pocketknife (commons): only the members this suite calls.
package com.atlassian.pocketknife.api.commons.result;

import com.atlassian.fugue.Either;

/** Results of service calls as an Either: failure on the left, success on the right. */
public final class ServiceResult {
    private ServiceResult() {}

    /** A success that carries nothing. */
    public static <L> Either<L, Unit> ok() { return Either.right(Unit.VALUE); }
}

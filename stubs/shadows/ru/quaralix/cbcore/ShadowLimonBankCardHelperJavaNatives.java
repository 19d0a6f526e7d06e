// Stand-in for the Qt host's native side of LimonBankCardHelperJavaNatives: a Robolectric shadow
// that records each sendOperationResult call (opName, emessage, message, isError) in order.
package ru.quaralix.cbcore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LimonBankCardHelperJavaNatives.class)
public class ShadowLimonBankCardHelperJavaNatives {
    public static final List<List<String>> results = Collections.synchronizedList(new ArrayList<List<String>>());

    @Implementation
    protected static void sendOperationResult(String opName, String emessage, String message, String isError) {
        results.add(Arrays.asList(opName, emessage, message, isError));
    }
}

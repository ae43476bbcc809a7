package access;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessRules {
    // csts that may edit the records they wrote
    public static final Set<String> ADMIN_CSTS = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("cst96")));
    // csts whose full resident number is decrypted by the server before a form opens
    public static final Set<String> JUMIN_DECRYPT_CSTS = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("cst106")));
}

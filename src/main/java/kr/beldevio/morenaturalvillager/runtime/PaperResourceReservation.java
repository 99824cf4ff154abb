package kr.beldevio.morenaturalvillager.runtime;

import java.util.UUID;

/**
 * Holds who requested a resource and when the reservation expires; expiresAt is mutable so the
 * entry can be renewed without creating a new one.
 */
final class PaperResourceReservation {
    final UUID requester;
    long expiresAt;

    PaperResourceReservation(UUID requester, long expiresAt) {
        this.requester = requester;
        this.expiresAt = expiresAt;
    }
}

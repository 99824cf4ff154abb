package kr.beldevio.morenaturalvillager.runtime;

import java.util.UUID;

/**
 * Holds the owner of a reservation and its expiry time; expiresAt is not final, so the hold can be
 * extended in place while the owner stays fixed.
 */
final class PaperReservation {
    final UUID owner;
    long expiresAt;

    PaperReservation(UUID owner, long expiresAt) {
        this.owner = owner;
        this.expiresAt = expiresAt;
    }
}

/*
 * There is at most one pending and one active ticket: take promotes the pending ticket to active,
 * and cancel clears both and raises epoch, so every earlier ticket fails all later checks. The
 * class takes no lock itself.
 */
package com.renrovan.aics.log;

/**
 * 上下文身份变化后的重连。request 在连接所用的身份与当前身份不同时发一张票，
 * 同一目标身份只发一次；take 只在票对应的连接、代数和上下文都未变化时收下，
 * 之后 isCurrent / isLifecycleCurrent 让过期的票在重建连接的各步骤中失效。
 * 调用方在 ClientLogUploadContext.GUARD 内使用。
 */
public final class ClientLogConnectionRecovery {
    public static final class Ticket {
        final ClientLogUploadContext handshake;
        final Object client;
        final long generation;
        final ClientLogUploadContext target;
        final long epoch;

        Ticket(ClientLogUploadContext handshake, Object client, long generation, ClientLogUploadContext target, long epoch) {
            this.handshake = handshake;
            this.client = client;
            this.generation = generation;
            this.target = target;
            this.epoch = epoch;
        }
    }

    private Ticket pending;
    private Ticket active;
    private long epoch;
    private boolean closed;

    public Ticket request(ClientLogUploadContext handshake, Object client, long generation, ClientLogUploadContext current) {
        if (closed || handshake == null || current == null) {
            return null;
        }
        // No ticket is issued when the handshake already matches current: sameIdentity is true and
        // the identity fields are equal under ==.
        if (handshake.sameIdentity(current) && handshake.identity == current.identity) {
            return null;
        }
        // Targets are compared by identity with ==, so a further request for the same current
        // identity returns null while a pending or active ticket already aims at it.
        if ((pending != null && pending.target.identity == current.identity)
                || (active != null && active.target.identity == current.identity)) {
            return null;
        }
        // A new ticket replaces any pending one that had a different target.
        pending = new Ticket(handshake, client, generation, current, epoch);
        return pending;
    }

    public boolean take(Ticket ticket, ClientLogUploadContext handshake, Object client, long generation,
                        ClientLogUploadContext current) {
        // Each captured field must be the same reference or value as now; a new connection object,
        // generation or context rejects the ticket.
        if (closed || ticket == null || ticket != pending || ticket.epoch != epoch || ticket.handshake != handshake
                || ticket.client != client || ticket.generation != generation || ticket.target != current) {
            return false;
        }
        pending = null;
        active = ticket;
        return true;
    }

    public boolean isCurrent(Ticket ticket, Object client, long generation) {
        return !closed && ticket != null && ticket == active && ticket.epoch == epoch
                && ticket.client == client && ticket.generation == generation;
    }

    public boolean isLifecycleCurrent(Ticket ticket) {
        return !closed && ticket != null && ticket == active && ticket.epoch == epoch;
    }

    public void cancel() {
        pending = null;
        active = null;
        // Raising epoch makes every ticket issued before this call fail the epoch checks, even
        // ones callers still hold.
        epoch++;
    }

    public void close() {
        closed = true;
        cancel();
    }
}

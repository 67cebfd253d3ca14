/*
 * Runs the address lookup needed before a first connection and hands the caller a Ticket once it
 * succeeds. start checks the current address under ClientLogUploadContext.GUARD and keeps one
 * active ticket per epoch, so repeated starts share one lookup. The fetch callback posts the
 * ticket to the consumer only if the ticket is still active, belongs to the current epoch, and the
 * bootstrap is not closed. cancel advances the epoch and close also marks the bootstrap closed, so
 * older tickets fail isLifecycleCurrent. isCurrent also checks the connection object and
 * generation the caller expects.
 */
package com.renrovan.aics.log;

import com.renrovan.aics.utils.ConstantUtil;

/**
 * 首次连接时服务器地址未知：先查询地址，成功后用一张票回到建立连接的流程。
 * 票记下发起时的连接对象和代数，期间连接被替换或被取消则作废。
 */
public final class ClientLogSocketBootstrap {
    public interface OwnerSupplier {
        Binding get();
    }

    public interface Completion {
        void complete(boolean success);
    }

    public interface AddressFetcher {
        void fetch(Completion completion);
    }

    public interface Poster {
        boolean post(Runnable runnable);
    }

    public interface TicketConsumer {
        void accept(Ticket ticket);
    }

    public static final class Binding {
        final Object owner;
        final long generation;

        public Binding(Object owner, long generation) {
            this.owner = owner;
            this.generation = generation;
        }
    }

    public static final class Ticket {
        final Object owner;
        final long generation;
        final long epoch;

        Ticket(Object owner, long generation, long epoch) {
            this.owner = owner;
            this.generation = generation;
            this.epoch = epoch;
        }
    }

    private final OwnerSupplier ownerSupplier;
    private final AddressFetcher addressFetcher;
    private final Poster poster;
    private final TicketConsumer consumer;
    /**
     * The ticket whose lookup is running or whose consumer call has been posted. It is cleared
     * when an address is already known, when the lookup fails, or by cancel.
     */
    private Ticket active;
    /**
     * Advanced by cancel. Tickets carry the value at issue, so ones issued earlier no longer
     * match.
     */
    private long epoch;
    private boolean closed;

    public ClientLogSocketBootstrap(OwnerSupplier ownerSupplier, AddressFetcher addressFetcher, Poster poster,
                                    TicketConsumer consumer) {
        this.ownerSupplier = ownerSupplier;
        this.addressFetcher = addressFetcher;
        this.poster = poster;
        this.consumer = consumer;
    }

    /**
     * 地址已知时返回 false，由调用方直接连接；否则查询地址（已在查询时不重复）并返回 true
     */
    public boolean start() {
        Binding binding = ownerSupplier.get();
        final Ticket ticket;
        synchronized (ClientLogUploadContext.GUARD) {
            ClientLogUploadContext current = ClientLogUploadContext.current();
            String address = current == null ? ConstantUtil.InitParams.aicsUrl : current.address;
            // The address comes from the context snapshot, or from InitParams before any snapshot
            // exists. A non-blank address means no lookup is needed and the caller connects
            // directly.
            if (address != null && !address.trim().isEmpty()) {
                active = null;
                return false;
            }
            if (closed) {
                return true;
            }
            // A lookup for this epoch is already running, so this call joins it instead of
            // fetching again. After cancel the epoch differs and a new ticket is made.
            if (active != null && active.epoch == epoch) {
                return true;
            }
            ticket = new Ticket(binding.owner, binding.generation, epoch);
            active = ticket;
        }
        // The fetch runs outside the lock. Its callback re-checks the ticket because cancel or
        // close may have happened in the meantime.
        addressFetcher.fetch(success -> {
            synchronized (ClientLogUploadContext.GUARD) {
                if (!success || !isLifecycleCurrent(ticket)) {
                    // Clears active only if it still points at this ticket, so a newer ticket from
                    // a later start is left in place.
                    if (active == ticket) {
                        active = null;
                    }
                    return;
                }
            }
            // The result of post is ignored. The ticket stays active until cancel, close, or a
            // start that finds an address.
            poster.post(() -> consumer.accept(ticket));
        });
        return true;
    }

    public boolean isCurrent(Ticket ticket, Object client, long generation) {
        return isLifecycleCurrent(ticket) && ticket.owner == client && ticket.generation == generation;
    }

    public boolean isLifecycleCurrent(Ticket ticket) {
        return !closed && ticket != null && ticket == active && ticket.epoch == epoch;
    }

    /**
     * Drops the active ticket and advances the epoch, so callbacks and posted consumers holding
     * older tickets fail isLifecycleCurrent. A later start issues a fresh lookup.
     */
    public void cancel() {
        active = null;
        epoch++;
    }

    public void close() {
        closed = true;
        cancel();
    }
}

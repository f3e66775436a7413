/*
 * Stand-in for the business platform's exception that asks the client a question: the host stops the operation and
 * returns the sponsor and context in the result; the answer comes back in the option interactionconfirmresult.
 */
package kd.bos.entity.operate.interaction;

public class KDInteractionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String sponsor;
    private final transient InteractionContext interactionContext;

    public KDInteractionException(String sponsor, InteractionContext interactionContext) {
        super(sponsor);
        this.sponsor = sponsor;
        this.interactionContext = interactionContext;
    }

    public String getSponsor() {
        return sponsor;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }
}

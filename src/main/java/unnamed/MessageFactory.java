/*
 * Builds SearchIq requests addressed to a recipient: a plain one, and a type-2 one carrying the
 * given search fields.
 */
package unnamed;

public final class MessageFactory {
	private MessageFactory() {
	}

	public static SearchIq createRequest(final String to) {
		final SearchIq searchIq;
		(searchIq = new SearchIq()).setTo(to);
		return searchIq;
	}

	public static SearchIq createRequestWithItems(final String to, final SearchField[] items) {
		final SearchIq searchIq;
		(searchIq = new SearchIq()).setType(2);
		searchIq.setTo(to);
		searchIq.items = items;
		return searchIq;
	}
}

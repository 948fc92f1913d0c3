// Stand-in for the company site's portfolio services (P&L, XIRR, portfolio, SIP/STP/SWP, articles, transactions, PDF): the paths of that area, computed from the seed data and what the app has sent.
package stubserver;

class Portfolio {

    static void register(StubServer s) {
    }
}

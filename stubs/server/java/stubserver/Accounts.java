// Stand-in for the account-opening paths: the NSE and BSE masters, account creation, client codes: the paths of that area, computed from the seed data and what the app has sent.
package stubserver;

class Accounts {

    static void register(StubServer s) {
    }
}

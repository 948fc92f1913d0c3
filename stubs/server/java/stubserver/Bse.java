// Stand-in for BSE StarMF (SOAP under MFOrderEntry/ and StarMFWebService/, and the 2FA API): the paths of that area, computed from the seed data and what the app has sent.
package stubserver;

class Bse {

    static void register(StubServer s) {
    }
}

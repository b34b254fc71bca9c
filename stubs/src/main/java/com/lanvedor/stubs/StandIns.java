// Starts every stand-in for the campaign service's outside hosts (local runs and tests), not the real services:
//   8090 sign-in (JWT issuer)   8091 Meta Graph / WhatsApp Cloud API   8092 OpenAI chat completions
//   8093 file manager           27017 MongoDB (in memory)
// Ports: env STUB_SIGNIN_PORT, STUB_META_PORT, STUB_OPENAI_PORT, STUB_FILES_PORT, STUB_MONGO_PORT.
// The Meta stand-in starts with one phone: env STUB_WABA_ID (200000000000001) holds STUB_PHONE_ID
// (100000000000001), display STUB_PHONE_DISPLAY (+51 900 000 001), as in application.yml.
package com.lanvedor.stubs;

public final class StandIns {

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        new SignInStandIn().start(port("STUB_SIGNIN_PORT", 8090));
        new MetaStandIn(env("STUB_WABA_ID", "200000000000001"), env("STUB_PHONE_ID", "100000000000001"),
                env("STUB_PHONE_DISPLAY", "+51 900 000 001")).start(port("STUB_META_PORT", 8091));
        new OpenAIStandIn().start(port("STUB_OPENAI_PORT", 8092));
        new FileManagerStandIn().start(port("STUB_FILES_PORT", 8093));
        MongoStandIn mongo = new MongoStandIn();
        mongo.start(port("STUB_MONGO_PORT", 27017));
        Runtime.getRuntime().addShutdownHook(new Thread(mongo::stop));
        System.out.println("stand-ins up: sign-in " + port("STUB_SIGNIN_PORT", 8090) + ", meta " + port("STUB_META_PORT", 8091)
                + ", openai " + port("STUB_OPENAI_PORT", 8092) + ", files " + port("STUB_FILES_PORT", 8093)
                + ", mongo " + port("STUB_MONGO_PORT", 27017));
    }

    private static String env(String name, String dflt) {
        String v = System.getenv(name);
        return v == null || v.isBlank() ? dflt : v;
    }

    private static int port(String name, int dflt) {
        return Integer.parseInt(env(name, String.valueOf(dflt)));
    }
}

package com.fenvora.finnsys.model.nse;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Same layout as the purchase and redemption requests: an NMFIIService root, service_request, then
 * inline childtrans elements.
 */
@Root(name = "NMFIIService")
public class SwitchTransactionRequest {
    @Element(name = "service_request")
    private ServiceRequest request;

    @ElementList(inline = true)
    private List<ChildTransaction> transactions;

    public ServiceRequest getRequest() {
        return request;
    }

    public void setRequest(ServiceRequest request) {
        this.request = request;
    }

    public List<ChildTransaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<ChildTransaction> transactions) {
        this.transactions = transactions;
    }

    /**
     * This carries no bank, payment or instrument fields. The public fields without defaults must
     * still be set before writing.
     */
    public static class ServiceRequest {
        @Element(name = "appln_id")
        public String applicationId;

        // REQUIRED: BROKER/Sub-Broker/RM arn code or Beehive internal code allocated for user.
        @Element(name = "broker_code")
        public String brokerCode;

        @Element(name = "euin")
        public String euin;

        @Element(name = "euin_opted")
        private String euinOpted = "Y";

        @Element(name = "poa")
        private String poa = "N";

        @Element(name = "trans_count")
        public String transactionCount;

        @Element(name = "trxn_acceptance")
        private String transactionAcceptance = "ALL";

        @Element(name = "dp_id")
        private String dpId = "";

        @Element(name = "remarks")
        private String remarks = "";

        @Element(name = "iin")
        public String iin;

        @Element(name = "iin_conf_flag")
        private String iinConfFlag = "Y";

        // Required.
        @Element(name = "password")
        public String password;

        @Element(name = "trxn_initiator")
        private String transactionInitiator = "";

        /**
         * sub_broker_arn_code and sub_broker_code are private with no setter, so they are always
         * sent empty.
         */
        @Element(name = "sub_broker_arn_code")
        private String subBrokerArn = "";

        @Element(name = "sub_broker_code")
        private String subBrokerCode = "";
    }

    @Root(name = "childtrans")
    public static class ChildTransaction {
        // REQUIRED: AMC scheme code associated with the selected scheme.
        @Element(name = "amc")
        public String amc;

        // REQUIRED: Folio number associated with the transaction.
        @Element(name = "folio")
        public String folio;

        // REQUIRED: Source scheme code from which the transaction is to be processed.
        @Element(name = "source_product_code")
        public String sourceProductCode;

        /**
         * source_reinvest is fixed at N with no setter. Only target_reinvest is set by the caller.
         */
        @Element(name = "source_reinvest")
        private String sourceReinvest = "N";

        // REQUIRED: Target scheme code to which the transaction is to be processed.
        @Element(name = "target_product_code")
        public String targetProductCode;

        // REQUIRED: Select 1st character of Plan code from New Member structure file.
        @Element(name = "target_reinvest")
        public String targetReinvest;

        /**
         * amountUnitType, allUnits and amountUnit have no defaults, and all three must be set or
         * Simple XML fails on write.
         */
        @Element(name = "amt_unit_type")
        public String amountUnitType;

        @Element(name = "all_units")
        public String allUnits;

        @Element(name = "amt_unit")
        public String amountUnit;
    }
}

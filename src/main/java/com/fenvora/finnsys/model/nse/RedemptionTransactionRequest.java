package com.fenvora.finnsys.model.nse;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Same layout as the purchase request: an NMFIIService root, one service_request, then inline
 * childtrans elements.
 */
@Root(name = "NMFIIService")
public class RedemptionTransactionRequest {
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

    public static class ServiceRequest {
        @Element(name = "appln_id")
        public String applicationId;

        // REQUIRED: Broker/Sub-Broker/RM arn code or Beehive internal code allocated for user.
        @Element(name = "broker_code")
        public String brokerCode;

        @Element(name = "poa")
        private String poa = "N";

        @Element(name = "trans_count")
        public String transactionCount;

        @Element(name = "trxn_acceptance")
        private String transactionAcceptance = "ALL";

        /**
         * The element here is acc_no, while the purchase request uses ac_no. Each must keep its
         * own name.
         */
        @Element(name = "acc_no")
        public String accountNumber;

        @Element(name = "dp_id")
        private String dpId = "";

        @Element(name = "remarks")
        private String remarks = "";

        // REQUIRED: Bank code should be code for which account number has been given as in bank master.
        @Element(name = "bank_name")
        public String bankCode;

        @Element(name = "iin")
        public String iin;

        // Required.
        @Element(name = "ifsc_code")
        public String ifscCode;

        @Element(name = "iin_conf_flag")
        private String iinConfFlag = "Y";

        // Required.
        @Element(name = "password")
        public String password;

        @Element(name = "trxn_initiator")
        private String transactionInitiator = "";
    }

    /**
     * amountUnitType, allUnits and amountUnit all lack defaults, so each child needs all three
     * non-null or serialization fails.
     */
    @Root(name = "childtrans")
    public static class ChildTransaction {
        // REQUIRED: AMC scheme code associated with the selected scheme.
        @Element(name = "amc")
        public String amc;

        // REQUIRED: Folio number associated with the transaction.
        @Element(name = "folio")
        public String folio;

        // REQUIRED: Product code of the scheme along with the plan and sub option type in new member structure.
        @Element(name = "product_code")
        public String productCode;

        // Required.
        @Element(name = "amt_unit_type")
        public String amountUnitType;

        /**
         * This has no default, so it must be set even when redeeming by amount or unit count.
         */
        @Element(name = "all_units")
        public String allUnits;

        // Required.
        @Element(name = "amt_unit")
        public String amountUnit;
    }
}

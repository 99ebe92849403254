/*
 * Holds optional filters for a transaction listing: paging, a date range, layer, status and a
 * small-transaction flag, built through Lombok's builder.
 */
package com.beldalin.model;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
public class APTransactionsParam {
    Integer page;
    Integer limit;
    Date startDate;
    Date endDate;
    APTransactionLayer layer;
    APTransactionStatus status;
    Boolean hideSmallTransactions;
}

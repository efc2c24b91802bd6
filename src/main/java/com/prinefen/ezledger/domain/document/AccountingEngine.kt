/*
 * Maps a category code to a broad accounting code, then to one fixed row that names a canonical
 * account and the matching QuickBooks, Xero and Zoho Books account names. resolve does this for
 * one code at lookup time. seedRows expands every accounting category into one mapping entity per
 * platform. Both read the same private table and fall back to the OTHER row.
 */
package com.prinefen.ezledger.domain.document

import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.model.V55Categories
import com.prinefen.ezledger.data.local.entity.AccountingMappingEntity

/** 记账引擎：把分类编码固定映射为通用业务账户编码及 QuickBooks、Xero、Zoho Books 账户名。 */
object AccountingEngine {
    /**
     * One table entry: the canonical code is the account key shared across platforms, and the
     * three strings are the account names written for each platform.
     */
    private data class Row(
        val canonical: String,
        val quickBooks: String,
        val xero: String,
        val zoho: String,
    )

    /**
     * Keyed by broad accounting code. Several keys share platform names but keep distinct
     * canonical codes; for example, TRANSPORTATION, RIDE and HOTEL all give QuickBooks "Travel".
     * The OTHER key must stay, because both lookups call getValue("OTHER"), which throws if it is
     * absent.
     */
    private val rows: Map<String, Row> = mapOf(
        "MEALS" to Row("MEALS_EXPENSE", "Meals and Entertainment", "Entertainment", "Meals and Entertainment"),
        "GROCERY" to Row("GROCERY_EXPENSE", "Supplies", "General Expenses", "Office Supplies"),
        "TRANSPORTATION" to Row("TRAVEL_EXPENSE", "Travel", "Travel - National", "Travel Expense"),
        "RIDE" to Row("GROUND_TRANSPORTATION", "Travel", "Travel - National", "Travel Expense"),
        "FUEL" to Row("VEHICLE_FUEL_EXPENSE", "Automobile", "Motor Vehicle Expenses", "Fuel/Mileage Expenses"),
        "PARKING" to Row("PARKING_EXPENSE", "Automobile", "Motor Vehicle Expenses", "Parking and Tolls"),
        "HOTEL" to Row("LODGING_EXPENSE", "Travel", "Travel - National", "Travel Expense"),
        "OFFICE_SUPPLIES" to Row("OFFICE_SUPPLIES_EXPENSE", "Office Supplies & Software", "Office Expenses", "Office Supplies"),
        "SOFTWARE" to Row("SOFTWARE_SUBSCRIPTION_EXPENSE", "Dues & Subscriptions", "Subscriptions", "Software Subscriptions"),
        "MARKETING" to Row("MARKETING_EXPENSE", "Advertising & Marketing", "Advertising", "Advertising and Marketing"),
        "PHONE_INTERNET" to Row("COMMUNICATION_EXPENSE", "Telephone & Internet", "Telephone & Internet", "Telephone and Internet"),
        "RENT" to Row("RENT_EXPENSE", "Rent or Lease of Buildings", "Rent", "Rent Expense"),
        "UTILITIES" to Row("UTILITIES_EXPENSE", "Utilities", "Light, Power, Heating", "Utilities"),
        "PAYROLL" to Row("PAYROLL_EXPENSE", "Payroll Expenses", "Wages and Salaries", "Employee Salaries"),
        "PROFESSIONAL_FEES" to Row("PROFESSIONAL_FEES_EXPENSE", "Legal & Professional Fees", "Legal Expenses", "Professional Fees"),
        "INSURANCE" to Row("INSURANCE_EXPENSE", "Insurance", "Insurance", "Insurance"),
        "TAXES" to Row("TAX_EXPENSE", "Taxes & Licenses", "Tax Paid", "Taxes and Licenses"),
        "MEDICAL" to Row("MEDICAL_EXPENSE", "Employee Benefits", "Staff Training and Welfare", "Employee Benefits"),
        "EDUCATION" to Row("TRAINING_EXPENSE", "Education & Training", "Training Costs", "Training and Development"),
        "INVENTORY" to Row("INVENTORY_ASSET", "Inventory Asset", "Inventory", "Inventory Asset"),
        "FIXED_ASSETS" to Row("FIXED_ASSET", "Fixed Asset", "Fixed Assets", "Fixed Assets"),
        "BANK_CHARGES" to Row("BANK_CHARGES", "Bank Charges", "Bank Fees", "Bank Fees and Charges"),
        "REPAIRS_MAINTENANCE" to Row("REPAIRS_MAINTENANCE", "Repairs & Maintenance", "Repairs and Maintenance", "Repairs and Maintenance"),
        "OTHER" to Row("OTHER_EXPENSE", "Other Business Expenses", "General Expenses", "Other Expenses"),
    )

    /**
     * Normalizes the input first and returns that normalized code as userCategoryCode, not the raw
     * argument. For example, a code whose broad code is FUEL yields VEHICLE_FUEL_EXPENSE,
     * Automobile, Motor Vehicle Expenses and Fuel/Mileage Expenses. A broad code that is missing
     * from rows yields the OTHER_EXPENSE row.
     */
    fun resolve(categoryCode: String): AccountingResolution {
        val detailed = BusinessText.primaryAccountingCategoryCode(categoryCode)
        val broad = V55Categories.broadAccountingCode(detailed)
        val row = rows[broad] ?: rows.getValue("OTHER")
        return AccountingResolution(detailed, row.canonical, row.quickBooks, row.xero, row.zoho)
    }

    /**
     * Produces three entities per accounting category, so 10 categories give 30 rows. The default
     * now is evaluated once per call, so every row in one batch has the same timestamp. Unlike
     * resolve, it passes category.code straight to broadAccountingCode without the
     * primaryAccountingCategoryCode step.
     */
    fun seedRows(now: Long = System.currentTimeMillis()): List<AccountingMappingEntity> =
        V55Categories.accounting.flatMap { category ->
            val row = rows[V55Categories.broadAccountingCode(category.code)] ?: rows.getValue("OTHER")
            // Three mappings per category, one per platform. All three share the same canonical
            // code and timestamp, "" in the fourth field and false.
            listOf(
                AccountingMappingEntity(category.code, row.canonical, "QUICKBOOKS", "", row.quickBooks, false, now),
                AccountingMappingEntity(category.code, row.canonical, "XERO", "", row.xero, false, now),
                AccountingMappingEntity(category.code, row.canonical, "ZOHO_BOOKS", "", row.zoho, false, now),
            )
        }
}

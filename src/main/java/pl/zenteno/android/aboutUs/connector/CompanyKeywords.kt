/*
 * Parcelable company name, address, KRS and NIP, with default values, that the about screen reads
 * from its fragment arguments.
 */
package pl.zenteno.android.aboutUs.connector

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize data class CompanyKeywords(
    val companyName: String = "Example Studio Sp. z o.o.",
    val companyAddress: String = "ul. Przykładowa 1, 00-001 Miasto",
    val companyKrs: String = "0000000000",
    val companyNip: String = "000-000-00-00"
) : Parcelable

package entry

import com.google.gson.Gson

/**
 * Description of one bill attachment upload (addBSImageBill.api). Retrofit sends it as the Param
 * query value through toString(), which gives the JSON object of these fields.
 */
class BillImage(
    val UserId: String,
    val BillId: String,
    val BillTypeId: String,
    val ImageName: String,
    val Filesize: String,
    val Particulars: String,
    val UploadStation: String
) {
    override fun toString(): String = Gson().toJson(this)
}

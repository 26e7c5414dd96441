/*
 * Serializable ticket lookup reply with an HTML string, a colour string and a result error code.
 */
package pt.telnotec.accesscontrolapp.Models;

import java.io.Serializable;

public class TicketInfo implements Serializable
{
    /**
     * A non-static inner class, so an instance needs an enclosing TicketInfo; it is a separate
     * type from Models.ResultStatus and from HTMLSessionInfo.ResultStatus.
     */
    public class ResultStatus implements Serializable
    {
        public Integer Erro;
        public ResultStatus(Integer Erro)
        {
            this.Erro = Erro;
        }
    }

    public String strHtml;
    public String Color;
    public ResultStatus Resultado;

    public TicketInfo(String strHtml, String Color, ResultStatus Resultado)
    {
        this.strHtml = strHtml;
        this.Color = Color;
        this.Resultado = Resultado;
    }
}

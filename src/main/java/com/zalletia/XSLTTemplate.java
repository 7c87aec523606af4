/*
 * Holds, as one public string, an XSLT stylesheet that turns an XML session document into a
 * standalone HTML5 report page. Its root element is SessionParametersSessionResult, with children
 * SessionResult and SessionParameters. The class has no methods, so a caller reads xslt_template
 * and hands it, with the session XML, to an XSLT processor. The "/" template builds the page
 * frame, styles and slideshow script. The SessionParametersSessionResult template fills in the
 * body: message, diagnosis, metric table, signal and annotation images, index panels, charts and
 * footer. The field is public and not final, so each instance carries its own value and a caller
 * can replace it.
 */
package com.zalletia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson detects public fields, so serializing an instance emits the stylesheet as a property
 * named xslt_template. With no arguments, the annotation lists no property names to skip.
 */
@JsonIgnoreProperties
public class XSLTTemplate{    
    private static final String cpyrghtHASH = "c7ef59916a2011d7cd8c7543ecdd2acb";    
    /**
     * The "/" template writes html, head and body, then runs xsl:apply-templates on the document
     * node's children. That hands the root element to the SessionParametersSessionResult template,
     * which produces the whole visible report. The head holds the viewport and charset meta tags,
     * a link to a Bootstrap stylesheet, and inline CSS. The panel, panel-heading, panel-body and
     * panel-footer classes used later come from that linked stylesheet, not from the inline rules.
     * The inline rules define the column, colour, slideshow and image-box classes that the body
     * template refers to by name.
     */
    public String xslt_template = 
"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"2.0\">\n" +
"	<xsl:output method=\"html\" version=\"5.0\" encoding=\"UTF-8\" indent=\"yes\" />\n" +
"\n" +
"	<xsl:template match=\"/\">\n" +
"		<html> \n" +
"			<head>\n" +
"				<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=3, user-scalable=yes\"/>\n" +
"				<meta charset=\"utf-8\"/> \n" +
"                               <link rel=\"stylesheet\" type=\"text/css\" href=\"https://cdn.company.example/bootstrap/css/bootstrap.min.css\"/>" +
"				<style>\n" +
"				.grid-container {\n" +
"				  display: grid;\n" +
"				  grid-column-gap: 5%;\n" +
"				  grid-template-columns: auto auto auto;\n" +
"				  background-color: #2196F3;\n" +
"				  padding: 10px;\n" +
"				}\n" +
"				.grid-item {\n" +
"				  background-color: rgba(255, 255, 255, 0.8);\n" +
"				  border: 1px solid rgba(0, 0, 0, 0.8);\n" +
"				  padding: 5%;\n" +
"				  font-size: 30px;\n" +
"				  text-align: left;\n" +
"				  }\n" +
"				.item1 {\n" +
"				  grid-column: 1 / span 2;\n" +
"				  grid-row: 1;\n" +
"				}\n" +
"				.item2 {\n" +
"				  grid-column: 3 / span 2;\n" +
"				  grid-row: 1;\n" +
"				}\n" +
"				table {\n" +
"				  border-collapse: collapse;\n" +
"\n" +
"				}\n" +
"				th, td {\n" +
"				  border-bottom: 1px solid #ddd;\n" +
"				}\n" +
"\n" +
"                               .maincontainer{\n" +
"					width: 100%;\n" +
"					padding-right: 10px;\n" +
"					padding-left: 10px;	\n" +
"				}\n" +
"				.datetime{\n" +
"					border-bottom: 1px solid #ddd;\n" +
"				}\n" +
"\n" +
"				.textcentered{\n" +
"					border: 1px solid rgba(0, 0, 0, 0.4);\n" +
"					text-align:center;\n" +
"				}\n" +
"				.firstcolum{\n" +
"					position: static;\n" +
"					text-align: left;\n" +
"					width: 28%;\n" +
"					border-bottom: 1px solid #ddd;\n" +
"					display: inline-block;\n" +
"\n" +
"				}\n" +
"				.secondcolum{\n" +
"					text-align: right;\n" +
"					padding-right: 0%;\n" +
"					padding-left: 5%;\n" +
"					width:20%;\n" +
"					border-bottom: 1px solid #ddd;\n" +
"					display: inline-block;\n" +
"\n" +
"				}\n" +
"				.thirdcolum{\n" +
"					text-align: left;\n" +
"					padding-right: 0%;\n" +
"					padding-left: 1%;		\n" +
"					width: 37%;					\n" +
"					border-bottom: 1px solid #ddd;\n" +
"					display: inline-block;\n" +
"				}\n" +
"\n" +
"				.fourthcolum{\n" +
"					text-align: left;\n" +
"					padding-right: 0%;\n" +
"					padding-left: 1%;					\n" +
"					border-bottom: 1px solid #ddd;\n" +
"					display: inline-block;\n" +
"					width:7%\n" +
"				}\n" +
"				.fivethcolum{\n" +
"					text-align: left;\n" +
"					padding-right: 0%;\n" +
"					padding-left: 2%;\n" +
"					border-bottom: 1px solid #ddd;\n" +
"					display: inline-block;\n" +
"					width:15%;\n" +
"				}\n" +
"				.bottomline{\n" +
"					border-bottom: 1px solid #ddd;\n" +
"					padding: 0px;\n" +
"				}\n" +
"\n" +
"				.minibox{\n" +
"					text-align: left;\n" +
"					padding-left: 2%;\n" +
"					width:19%;\n" +
"				}\n" +
"\n" +
"\n" +
"				.InfoTextColor{\n" +
"					color: #00529B;\n" +
"					background-color:#BDE5F8;\n" +
"					text-align:center;\n" +
"				}\n" +
"\n" +
"                               .InfoTextColorSecondaryDark{\n" +
"					color: #1b1e21;\n" +
"					background-color:#d6d8d9;\n" +
"					text-align:center;\n" +
"				}" +
"				.SuccessTextColor{\n" +
"					color: #4F8A10;\n" +
"					background-color:#DFF2BF;\n" +
"					text-align:center;\n" +
"				}\n" +
"\n" +
"				.WarningTextColor{\n" +
"					color: #9F6000;\n" +
"					background-color:#FEEFB3;\n" +
"					text-align:center;\n" +
"				}\n" +
"\n" +
"				.ErrorTextColor{\n" +
"					color: #D8000C;\n" +
"					background-color:#FFD2D2;\n" +
"					text-align:center;\n" +
"				}				\n" +
"\n" +
"				.FooterColor{\n" +
"					color: #00529B;\n" +
"					text-align:center;\n" +
"				}\n" +
"\n" +
"				.WarningMeasure{\n" +
"					color: #AF4000;\n" +
"				}\n" +
"				/*carousel https://www.w3schools.com/howto/howto_js_slideshow.asp */				\n" +
"					\n" +
"					.UserSlides {display: none}\n" +
"					.ComputedSlides {display: none}\n" +
"					\n" +
"					img {vertical-align: middle;}\n" +
"\n" +
"					/* Slideshow container */\n" +
"					.slideshow-container {\n" +
"\n" +
"					  position: relative;\n" +
"					  margin: auto;\n" +
"					}\n" +
"\n" +
"					/* Next previous buttons */\n" +
"					.previmg, .nextimg {\n" +
"					  cursor: pointer;\n" +
"					  position: absolute;\n" +
"					  top: 50%;\n" +
"					  width: auto;\n" +
"					  padding: 10px;\n" +
"					  margin-top: -22px;\n" +
"					  color: white;\n" +
"					  font-weight: bold;\n" +
"					  font-size: 18px;\n" +
"					  transition: 0.6s ease;\n" +
"					  border-radius: 0 3px 3px 0;\n" +
"					  user-select: none;\n" +
"					  background-color: rgba(150,150,150,0.8)\n" +
"					}\n" +
"\n" +
"					/* Position the \"next button\" to the right */\n" +
"					.nextimg {\n" +
"					  right: 0;\n" +
"					  border-radius: 3px 0 0 3px;\n" +
"					  content: \"\\276F\";					  \n" +
"					}\n" +
"					\n" +
"					.previmg {\n" +
"					  left: 0;\n" +
"					  border-radius: 3px 0 0 3px;\n" +
"					  content: \"\\276E\";\n" +
"					}\n" +
"\n" +
"					/* On hover, add a black background color with a little bit see-through */\n" +
"					.previmg:hover, .nextimg:hover {\n" +
"					  background-color: rgba(0,0,0,0.8);\n" +
"					}\n" +
"\n" +
"					/* Caption text */\n" +
"					.captiontext {\n" +
"					  color: #222222;\n" +
"					  font-size: 25px;\n" +
"					  padding: 8px 12px;\n" +
"					  position: absolute;\n" +
"					  bottom: 8px;\n" +
"					  width: 100%;\n" +
"					  text-align: center;\n" +
"					}\n" +
"\n" +
"					/* Number text (1/3 etc) */\n" +
"					.numbertext {\n" +
"					  color: #222222;\n" +
"					  font-size: 25x;\n" +
"					  padding: 8px 12px;\n" +
"					  position: absolute;\n" +
"					  top: 0;\n" +
"					}\n" +
"\n" +
"					/* The dots/bullets/indicators */\n" +
"					.dotcomputed {\n" +
"					  cursor: pointer;\n" +
"					  height: 15px;\n" +
"					  width: 15px;\n" +
"					  margin: 0 2%;\n" +
"					  background-color: #bbb;\n" +
"					  border-radius: 50%;\n" +
"					  display: inline-block;\n" +
"					  transition: background-color 0.6s ease;\n" +
"					}\n" +
"					\n" +
"					.dotuser {\n" +
"					  cursor: pointer;\n" +
"					  height: 15px;\n" +
"					  width: 15px;\n" +
"					  margin: 0 2%;\n" +
"					  background-color: #bbb;\n" +
"					  border-radius: 50%;\n" +
"					  display: inline-block;\n" +
"					  transition: background-color 0.6s ease;\n" +
"					}\n" +
"\n" +
"					.dotactive, .dotuser:hover, .dotcomputed:hover {\n" +
"					  background-color: #717171;\n" +
"					}\n" +
"\n" +
"					/* Fading animation */\n" +
"					.fadeimg {\n" +
"					  -webkit-animation-name: fadeimg;\n" +
"					  -webkit-animation-duration: 1.5s;\n" +
"					  animation-name: fadeimg;\n" +
"					  animation-duration: 1.5s;\n" +
"					}\n" +
"\n" +
"					@-webkit-keyframes fadeimg {\n" +
"					  from {opacity: .4} \n" +
"					  to {opacity: 1}\n" +
"					}\n" +
"\n" +
"					@keyframes fadeimg {\n" +
"					  from {opacity: .4} \n" +
"					  to {opacity: 1}\n" +
"					}\n" +
"\n" +
"					.imgboxfull {\n" +
"						width: 100%;\n" +
"					}\n" +
"					.imgboxhalf {\n" +
"						width: 50%;\n" +
"						float: left;\n" +
"					}\n" +
"\n" +
"					/* On smaller screens, decrease text size */\n" +
"					@media only screen and (max-width: 300px) {\n" +
"					  .previmg, .nextimg, .captiontext {font-size: 11px}\n" +
"					  .imgboxhalf { width: 100%}\n" +
"					}\n" +
"					\n" +
"					@media only screen and (max-width: 600px) {\n" +
"					  .imgboxhalf { width: 100%; \n" +
"									      display: flex;\n" +
"										  justify-content: right;\n" +
"										  }				 \n" +
"					}\n" +
"					\n" +
"				</style>			\n" +
"			</head>\n" +
"			<body>			\n" +
"				<xsl:apply-templates/>\n" +
"				<script>\n" +
"					var ComputedslideIndex = 0;\n" +
"					var UserslideIndex = 0;\n" +
"					<xsl:if test=\"SessionParametersSessionResult/SessionResult/mComputedECGAnnotations/numannotations>0\">\n" +
"					ComputedslideIndex = 1;\n" +
"					</xsl:if>\n" +
"					<xsl:if test=\"SessionParametersSessionResult/SessionResult/mUserECGAnnotations/numannotations>0\">\n" +
"					UserslideIndex = 1;\n" +
"					</xsl:if>\n" +
"				<![CDATA[\n" +
"					showComputedSlides(ComputedslideIndex);\n" +
"					showUserSlides(UserslideIndex);	\n" +
"\n" +
"					function plusUserSlides(n) {\n" +
"					  showUserSlides(UserslideIndex += n);\n" +
"					}\n" +
"					function currentUserSlide(n) {\n" +
"					  showUserSlides(UserslideIndex = n);\n" +
"					}\n" +
"					function showUserSlides(n) {\n" +
"					  var i;\n" +
"						  var slides = document.getElementsByClassName(\"UserSlides\");\n" +
"						  var dots = document.getElementsByClassName(\"dotuser\");\n" +
"						  if (n > slides.length) {UserslideIndex = slides.length}    \n" +
"						  if (n < 1) {UserslideIndex = 1}\n" +
"						  for (i = 0; i < slides.length; i++) {\n" +
"							  slides[i].style.display = \"none\";  \n" +
"						  }\n" +
"						  for (i = 0; i < dots.length; i++) {\n" +
"							  dots[i].className = dots[i].className.replace(\"dotactive\", \"\");\n" +
"						  }\n" +
"						  if (slides.length > 0) {\n" +
"							 slides[UserslideIndex-1].style.display = \"block\";\n" +
"							 /*dots[0].className += \"dotactive\";*/\n" +
"						  }\n" +
"					} \n" +
"					\n" +
"					function plusComputedSlides(n) {\n" +
"					  showComputedSlides(ComputedslideIndex += n);\n" +
"					}\n" +
"					function currentComputedSlide(n) {\n" +
"					  showComputedSlides(ComputedslideIndex = n);\n" +
"					}\n" +
"					function showComputedSlides(n) {\n" +
"						var i;\n" +
"							var slides = document.getElementsByClassName(\"ComputedSlides\");\n" +
"							var dots = document.getElementsByClassName(\"dotcomputed\");\n" +
"							if (n > slides.length) {ComputedslideIndex = slides.length}    \n" +
"							if (n < 1) {ComputedslideIndex = 1}\n" +
"							for (i = 0; i < slides.length; i++) {\n" +
"								slides[i].style.display = \"none\";  \n" +
"							}\n" +
"							for (i = 0; i < dots.length; i++) {\n" +
"								dots[i].className = dots[i].className.replace(\"dotactive\", \"\");\n" +
"							}\n" +
"							if (slides.length > 0) {\n" +
"								slides[ComputedslideIndex-1].style.display = \"block\";\n" +
"								/*dots[0].className += \"dotactive\";*/\n" +
"							}\n" +
"					} \n" +
"				   \n" +
"				]]>\n" +
"				</script>\n" +
"				\n" +
"			</body>\n" +
"		</html>		\n" +
"	</xsl:template>\n" +
"\n" +
"	<xsl:template match=\"SessionParametersSessionResult\">			\n" +
"\n" +
"\n" +
"		<div class=\"maincontainer\">\n" +
"\n" +
"                       <xsl:if test=\"SessionResult/MessageToShow != '' \">			\n" +
"				<div class=\"InfoTextColorSecondaryDark\">	\n" +
"					<xsl:value-of select=\"SessionResult/MessageToShow\"/>\n" +
"				</div>\n" +
"				<hr/>\n" +
"			</xsl:if>" +
"			<div class=\"datetime\">Date:   <xsl:value-of select=\"SessionResult/StartDateCapture\"/>\n" +
"			</div>\n" +
"			<div class=\"datetime\">Elapsed Time:   <xsl:value-of select=\"SessionResult/TotalTimeCaptured\"/>\n" +
"			</div>\n" +
"						\n" +
"			<div>					\n" +
"				<xsl:choose>\n" +
"					<xsl:when test=\"SessionResult/alarmFlag=0\">\n" +
"						<xsl:attribute name=\"class\">SuccessTextColor</xsl:attribute>\n" +
"					</xsl:when>\n" +
"					<xsl:when test=\"SessionResult/alarmFlag=1\">\n" +
"						<xsl:attribute name=\"class\">WarningTextColor</xsl:attribute>\n" +
"					</xsl:when>\n" +
"					<xsl:when test=\"SessionResult/alarmFlag=2\">\n" +
"						<xsl:attribute name=\"class\">ErrorTextColor</xsl:attribute>\n" +
"					</xsl:when>\n" +
"					<xsl:otherwise>		\n" +
"						<xsl:attribute name=\"class\">InfoTextColor</xsl:attribute>				\n" +
"					</xsl:otherwise>\n" +
"				</xsl:choose>\n" +
"\n" +
"				<xsl:value-of select=\"SessionResult/diagnose\"/>\n" +
"			</div>	\n" +
"\n" +
"\n" +
"			<table style=\"width: 100%\">\n" +
"\n" +
"				<tr>\n" +
"					<xsl:if test=\"SessionResult/meanHR_Alarm>0\">\n" +
"						<xsl:attribute name=\"class\">WarningMeasure</xsl:attribute>\n" +
"					</xsl:if>\n" +
"\n" +
"					<td class=\"firstcolum\">meanHR</td>\n" +
"					<td class=\"secondcolum\">\n" +
"						<xsl:value-of select=\"SessionResult/meanHR\"/>\n" +
"					</td>\n" +
"					<td class=\"thirdcolum\">[<xsl:value-of select=\"SessionParameters/MinHR\"/>-<xsl:value-of select=\"SessionParameters/MaxHR\"/>] bpm</td>\n" +
"					<td class=\"fourthcolum\">\n" +
"						<xsl:choose>\n" +
"							<xsl:when test=\"SessionResult/meanHR_Alarm>0\">\n" +
"									*\n" +
"							</xsl:when>								\n" +
"							<xsl:otherwise>		\n" +
"									&#160;\n" +
"							</xsl:otherwise>\n" +
"						</xsl:choose>\n" +
"					</td>\n" +
"				</tr>\n" +
"\n" +
"				<tr>					  \n" +
"					<xsl:if test=\"SessionResult/pNN50_Alarm>0\">\n" +
"						<xsl:attribute name=\"class\">WarningMeasure</xsl:attribute>\n" +
"					</xsl:if>\n" +
"					<td class=\"firstcolum\">pNN50</td>\n" +
"					<td class=\"secondcolum\">\n" +
"						<xsl:value-of select=\"SessionResult/pNN50\"/>\n" +
"					</td>\n" +
"					<td class=\"thirdcolum\">[<xsl:value-of select=\"SessionParameters/MinpNN50\"/>-<xsl:value-of select=\"SessionParameters/MaxpNN50\"/>] %</td>\n" +
"					<td class=\"fourthcolum\">\n" +
"						<xsl:choose>\n" +
"							<xsl:when test=\"SessionResult/pNN50_Alarm>0\">\n" +
"									*\n" +
"							</xsl:when>								\n" +
"							<xsl:otherwise>		\n" +
"									&#160;\n" +
"							</xsl:otherwise>\n" +
"						</xsl:choose>\n" +
"					</td>				\n" +
"				</tr>\n" +
"				<tr>					  \n" +
"					<xsl:if test=\"SessionResult/pNN200_Alarm>0\">\n" +
"						<xsl:attribute name=\"class\">WarningMeasure</xsl:attribute>\n" +
"					</xsl:if>\n" +
"					<td class=\"firstcolum\">pNN200</td>\n" +
"					<td class=\"secondcolum\">\n" +
"						<xsl:value-of select=\"SessionResult/pNN200\"/>\n" +
"					</td>\n" +
"					<td class=\"thirdcolum\">[<xsl:value-of select=\"SessionParameters/MinpNN200\"/>-<xsl:value-of select=\"SessionParameters/MaxpNN200\"/>] %</td>\n" +
"					<td class=\"fourthcolum\">\n" +
"						<xsl:choose>\n" +
"							<xsl:when test=\"SessionResult/pNN200_Alarm>0\">\n" +
"									*\n" +
"							</xsl:when>								\n" +
"							<xsl:otherwise>		\n" +
"									&#160;\n" +
"							</xsl:otherwise>\n" +
"						</xsl:choose>\n" +
"					</td>				\n" +
"				</tr>\n" +
"				\n" +
"				<tr>\n" +
"					<xsl:if test=\"SessionResult/meanQRS_Alarm>0\">\n" +
"						<xsl:attribute name=\"class\">WarningMeasure</xsl:attribute>\n" +
"					</xsl:if>\n" +
"					<td class=\"firstcolum\">meanQRS</td>\n" +
"					<td class=\"secondcolum\">\n" +
"						<xsl:value-of select=\"SessionResult/meanQRS\"/>\n" +
"					</td>\n" +
"					<td class=\"thirdcolum\">[<xsl:value-of select=\"SessionParameters/MinQRS\"/>-<xsl:value-of select=\"SessionParameters/MaxQRS\"/>] ms</td>\n" +
"					<td class=\"fourthcolum\">\n" +
"						<xsl:choose>\n" +
"							<xsl:when test=\"SessionResult/meanQRS_Alarm>0\">\n" +
"									*\n" +
"							</xsl:when>								\n" +
"							<xsl:otherwise>		\n" +
"									&#160;\n" +
"							</xsl:otherwise>\n" +
"						</xsl:choose>\n" +
"					</td>				\n" +
"				</tr>\n" +
"\n" +
"				<tr>\n" +
"					<xsl:if test=\"SessionResult/meanQTc_Alarm>0\">\n" +
"						<xsl:attribute name=\"class\">WarningMeasure</xsl:attribute>\n" +
"					</xsl:if>\n" +
"					<td class=\"firstcolum\">meanQTc</td>\n" +
"					<td class=\"secondcolum\">\n" +
"						<xsl:value-of select=\"SessionResult/meanQTc\"/>\n" +
"					</td>\n" +
"					<td class=\"thirdcolum\">[<xsl:value-of select=\"SessionParameters/MinQTc\"/>-<xsl:value-of select=\"SessionParameters/MaxQTc\"/>] ms</td>\n" +
"					<td class=\"fourthcolum\">\n" +
"						<xsl:choose>\n" +
"							<xsl:when test=\"SessionResult/meanQTc_Alarm>0\">\n" +
"									*\n" +
"							</xsl:when>								\n" +
"							<xsl:otherwise>		\n" +
"									&#160;\n" +
"							</xsl:otherwise>\n" +
"						</xsl:choose>\n" +
"					</td>				\n" +
"				</tr>			 \n" +
"\n" +
"				<tr>\n" +
"					<xsl:if test=\"SessionResult/meanTPositive_Alarm>0\">\n" +
"						<xsl:attribute name=\"class\">WarningMeasure</xsl:attribute>\n" +
"					</xsl:if>\n" +
"					<td class=\"firstcolum\">meanTPositive</td>\n" +
"					<td class=\"secondcolum\">\n" +
"						<xsl:value-of select=\"SessionResult/meanTPositive\"/>\n" +
"					</td>\n" +
"					<td class=\"thirdcolum\">[<xsl:value-of select=\"SessionParameters/MinTPositive\"/>-<xsl:value-of select=\"SessionParameters/MaxTPositive\"/>] %</td>\n" +
"					<td class=\"fourthcolum\">\n" +
"						<xsl:choose>\n" +
"							<xsl:when test=\"SessionResult/meanTPositive_Alarm>0\">\n" +
"									*\n" +
"							</xsl:when>								\n" +
"							<xsl:otherwise>		\n" +
"									&#160;\n" +
"							</xsl:otherwise>\n" +
"						</xsl:choose>\n" +
"					</td>				\n" +
"				</tr>\n" +
"	\n" +
"				<tr>\n" +
"					<xsl:if test=\"SessionResult/meanJPoint_uV_Alarm>0\">\n" +
"						<xsl:attribute name=\"class\">WarningMeasure</xsl:attribute>\n" +
"					</xsl:if>\n" +
"					<td class=\"firstcolum\">meanJPoint</td>\n" +
"					<td class=\"secondcolum\">\n" +
"						<xsl:value-of select=\"SessionResult/meanJPoint_uV\"/>\n" +
"					</td>\n" +
"					<td class=\"thirdcolum\">[<xsl:value-of select=\"SessionParameters/MinJPoint_uV\"/>-<xsl:value-of select=\"SessionParameters/MaxJPoint_uV\"/>] uV</td>\n" +
"					<td class=\"fourthcolum\">\n" +
"						<xsl:choose>\n" +
"							<xsl:when test=\"SessionResult/meanJPoint_uV_Alarm>0\">\n" +
"									*\n" +
"							</xsl:when>								\n" +
"							<xsl:otherwise>		\n" +
"									&#160;\n" +
"							</xsl:otherwise>\n" +
"						</xsl:choose>\n" +
"					</td>				\n" +
"				</tr>\n" +
"\n" +
"				<tr>\n" +
"					<xsl:if test=\"SessionResult/meanVT_VF_Power_Alarm>0\">\n" +
"						<xsl:attribute name=\"class\">WarningMeasure</xsl:attribute>\n" +
"					</xsl:if>\n" +
"					<td class=\"firstcolum\">mean8Hz</td>\n" +
"					<td class=\"secondcolum\">\n" +
"						<xsl:value-of select=\"SessionResult/meanVT_VF_Power\"/>\n" +
"					</td>\n" +
"					<td class=\"thirdcolum\">[<xsl:value-of select=\"SessionParameters/MinVT_VF_Power\"/>-<xsl:value-of select=\"SessionParameters/MaxVT_VF_Power\"/>] %</td>\n" +
"					<td class=\"fourthcolum\">\n" +
"						<xsl:choose>\n" +
"							<xsl:when test=\"SessionResult/meanVT_VF_Power_Alarm>0\">\n" +
"									*\n" +
"							</xsl:when>								\n" +
"							<xsl:otherwise>		\n" +
"									&#160;\n" +
"							</xsl:otherwise>\n" +
"						</xsl:choose>\n" +
"					</td>				\n" +
"				</tr>\n" +
"\n" +
"				<tr>\n" +
"					<xsl:if test=\"SessionResult/meanSystolicPower_Alarm>0\">\n" +
"						<xsl:attribute name=\"class\">WarningMeasure</xsl:attribute>\n" +
"					</xsl:if>\n" +
"					<td class=\"firstcolum\">meanSystole</td>\n" +
"					<td class=\"secondcolum\">\n" +
"						<xsl:value-of select=\"SessionResult/meanSystolicPower\"/>\n" +
"					</td>\n" +
"					<td class=\"thirdcolum\">[><xsl:value-of select=\"SessionParameters/MinSystole_Power\"/>] uV</td>\n" +
"					<td class=\"fourthcolum\">\n" +
"						<xsl:choose>\n" +
"							<xsl:when test=\"SessionResult/meanSystolicPower_Alarm>0\">\n" +
"									*\n" +
"							</xsl:when>								\n" +
"							<xsl:otherwise>		\n" +
"									&#160;\n" +
"							</xsl:otherwise>\n" +
"						</xsl:choose>\n" +
"					</td>				\n" +
"				</tr>\n" +
"			</table>\n" +
"			<div class=\"InfoTextColor\">Signal sample</div>\n" +
"			<xsl:element name=\"img\">\n" +
"				<xsl:attribute name=\"src\">\n" +
"					<xsl:value-of select=\"SessionResult/ImageResultBase64\"/>\n" +
"				</xsl:attribute>\n" +
"				<xsl:attribute name=\"style\">\n" +
"					width:100%;\n" +
"				</xsl:attribute>\n" +
"			</xsl:element>\n" +
"			\n" +
"			<hr/>\n" +
"			<!-- Computed annotations -->\n" +
"			<xsl:if test=\"SessionResult/mComputedECGAnnotations/numannotations>0\">\n" +
"			\n" +
"				<div class=\"slideshow-container\">\n" +
"				\n" +
"					<xsl:for-each select=\"SessionResult/mComputedECGAnnotations/annotation\">\n" +
"						<div class=\"ComputedSlides fadeimg\">\n" +
"							<div class=\"InfoTextColor\">\n" +
"                               Event 								<span>&#160;</span>\n" +
"								<span>&#160;</span>\n" +
"								<span>&#160;</span>\n" +
"								<span>\n" +
"                                                               <xsl:choose>\n" +
"                                                                   <xsl:when test=\"onsetfriendly != ''\">\n" +
"									<xsl:value-of select=\"onsetfriendly\"/>\n" +
"                                                                   </xsl:when>										\n" +
"                                                                   <xsl:otherwise>		\n" +
"                                                                           <xsl:if test=\"onset != ''\">\n" +
"                                                                                   <xsl:value-of select=\"onset\"/>\n" +
"                                                                           </xsl:if>\n" +
"                                                                   </xsl:otherwise>\n" +
"                                                               </xsl:choose>								</span>\n" +
"								<span>&#160;</span>\n" +
"								<span>&#160;</span>\n" +
"								<span>&#160;</span>\n" +
"								<span>(</span>\n" +
"								<span><xsl:value-of select=\"id\"/></span>\n" +
"								<span>/</span>							\n" +
"								<span><xsl:value-of select=\"../numannotations\"/></span>\n" +
"								<span>)</span>						\n" +
"							</div>\n" +
"						 \n" +
"							<xsl:element name=\"img\">\n" +
"								<xsl:attribute name=\"src\">\n" +
"									<xsl:value-of select=\"image\"/>\n" +
"								</xsl:attribute>\n" +
"								<xsl:attribute name=\"style\">\n" +
"									width:100%;\n" +
"								</xsl:attribute>\n" +
"							</xsl:element>\n" +
"							 \n" +
"						</div>\n" +
"					</xsl:for-each>\n" +
"					\n" +
"					\n" +
"					<a class=\"previmg\" onclick=\"plusComputedSlides(-1)\">&#10094;</a>\n" +
"					<a class=\"nextimg\" onclick=\"plusComputedSlides(1)\">&#10095;</a>\n" +
"\n" +
"				</div>				\n" +
"				<hr/>\n" +
"			</xsl:if>\n" +
"			<!-- User annotations -->\n" +
"			<xsl:if test=\"SessionResult/mUserECGAnnotations/numannotations>0\">\n" +
"			\n" +
"				<div class=\"slideshow-container\">\n" +
"				\n" +
"					<xsl:for-each select=\"SessionResult/mUserECGAnnotations/annotation\">\n" +
"						<div class=\"UserSlides fadeimg\">\n" +
"							<div class=\"InfoTextColor\">\n" +
"                                                               <xsl:if test=\"description != ''\">\n" +
"                                                                   <xsl:value-of select=\"description\"/>\n" +
"                                                               </xsl:if>\n" +
"                                                               <xsl:if test=\"mComment != ''\">\n" +
"                                                                   <xsl:value-of select=\"mComment\"/>\n" +
"                                                               </xsl:if>\n" +
"								<span>&#160;</span>\n" +
"								<span>&#160;</span>\n" +
"								<span>&#160;</span>\n" +
"								<span>\n" +
"                                                               <xsl:choose>\n" +
"                                                                   <xsl:when test=\"onsetfriendly != ''\">\n" +
"									<xsl:value-of select=\"onsetfriendly\"/>\n" +
"                                                                   </xsl:when>										\n" +
"                                                                   <xsl:otherwise>		\n" +
"                                                                           <xsl:if test=\"onset != ''\">\n" +
"                                                                                   <xsl:value-of select=\"onset\"/>\n" +
"                                                                           </xsl:if>\n" +
"                                                                   </xsl:otherwise>\n" +
"                                                               </xsl:choose>								</span>\n" +
"								<span>&#160;</span>\n" +
"								<span>&#160;</span>\n" +
"								<span>&#160;</span>\n" +
"								<span>(</span>\n" +
"								<span><xsl:value-of select=\"id\"/></span>\n" +
"								<span>/</span>							\n" +
"								<span><xsl:value-of select=\"../numannotations\"/></span>\n" +
"								<span>)</span>						\n" +
"							</div>\n" +
"						 \n" +
"							<xsl:element name=\"img\">\n" +
"								<xsl:attribute name=\"src\">\n" +
"									<xsl:value-of select=\"image\"/>\n" +
"								</xsl:attribute>\n" +
"								<xsl:attribute name=\"style\">\n" +
"									width:100%;\n" +
"								</xsl:attribute>\n" +
"							</xsl:element>\n" +
"							 \n" +
"						</div>\n" +
"					</xsl:for-each>\n" +
"					\n" +
"					\n" +
"					<a class=\"previmg\" onclick=\"plusUserSlides(-1)\">&#10094;</a>\n" +
"					<a class=\"nextimg\" onclick=\"plusUserSlides(1)\">&#10095;</a>\n" +
"\n" +
"				</div>				\n" +
"				<hr/>\n" +
"			</xsl:if>\n" +
"			\n" +
"			<xsl:if test=\"SessionResult/HRTimeImageBase64 != '' \">			\n" +
"				<xsl:element name=\"img\">\n" +
"					<xsl:attribute name=\"src\">\n" +
"						<xsl:value-of select=\"SessionResult/HRTimeImageBase64\"/>\n" +
"					</xsl:attribute>\n" +
"					<xsl:attribute name=\"class\">\n" +
"						imgboxfull\n" +
"					</xsl:attribute>\n" +
"				</xsl:element>				\n" +
"				<hr/>\n" +
"			</xsl:if>			\n" +
"			\n" +
"                                   <xsl:if test=\"SessionResult/SessionRecoveryIndex > 0\">\n" +
"					<div class=\"panel panel-primary\">\n" +
"					  <div class=\"panel-heading textcentered\"><h5>Heart Rate Recovery Index</h5></div>\n" +
"					  <div class=\"panel-body textcentered\"><h1><xsl:value-of select=\"SessionResult/SessionRecoveryIndex\"/></h1></div>\n" +
"                                               <xsl:if test=\"SessionResult/SessionRecoveryText != '' \">\n" +
"                                                   <div class=\"panel-footer\"> \n" +
"                                                       <xsl:value-of select=\"SessionResult/SessionRecoveryText\"/>\n" +
"                                                   </div>\n" +
"                                               </xsl:if>" +
"					</div>\n" +
"                                   </xsl:if>\n" +
"\n" +
"			<xsl:if test=\"SessionResult/SessionEffortIndex > 0\">			\n" +
"				<div class=\"panel panel-primary\">\n" +
"                                   <div class=\"panel-heading textcentered\"><h5>Heart Rate Effort Index</h5> </div>\n" +
"                                   <div class=\"panel-body textcentered\"><h1><xsl:value-of select=\"SessionResult/SessionEffortIndex\"/></h1></div>\n" +
"                                   <xsl:if test=\"SessionResult/SessionEffortText != '' \">\n" +
"						<div class=\"panel-footer\"> \n" +
"                                                   <xsl:value-of select=\"SessionResult/SessionEffortText\"/>\n" +
"                                               </div>\n" +
"                                    </xsl:if>                               </div>\n" +
"			</xsl:if>" +
"			<xsl:if test=\"SessionResult/QTJPointTimeImageBase64 != '' \">			\n" +
"				<xsl:element name=\"img\">\n" +
"					<xsl:attribute name=\"src\">\n" +
"						<xsl:value-of select=\"SessionResult/QTJPointTimeImageBase64\"/>\n" +
"					</xsl:attribute>\n" +
"					<xsl:attribute name=\"class\">\n" +
"						imgboxfull\n" +
"					</xsl:attribute>\n" +
"				</xsl:element>				\n" +
"				<hr/>\n" +
"			</xsl:if>			\n" +
"			\n" +
"			<xsl:if test=\"SessionResult/RRRRImageBase64 != '' \">			\n" +
"				<xsl:element name=\"img\">\n" +
"					<xsl:attribute name=\"src\">\n" +
"						<xsl:value-of select=\"SessionResult/RRRRImageBase64\"/>\n" +
"					</xsl:attribute>\n" +
"					<xsl:attribute name=\"class\">\n" +
"						imgboxhalf\n" +
"					</xsl:attribute>\n" +
"				</xsl:element>				\n" +
"			</xsl:if>\n" +
"			\n" +
"			<xsl:if test=\"SessionResult/RRQTcImageBase64 != '' \">			\n" +
"				<xsl:element name=\"img\">\n" +
"					<xsl:attribute name=\"src\">\n" +
"						<xsl:value-of select=\"SessionResult/RRQTcImageBase64\"/>\n" +
"					</xsl:attribute>\n" +
"					<xsl:attribute name=\"class\">\n" +
"						imgboxhalf\n" +
"					</xsl:attribute>\n" +
"				</xsl:element>\n" +
"				<hr/>\n" +
"			</xsl:if>\n" +
"			\n" +
"			\n" +
"			<xsl:if test=\"SessionResult/AmplSTTimeImageBase64 != '' \">			\n" +
"				<xsl:element name=\"img\">\n" +
"					<xsl:attribute name=\"src\">\n" +
"						<xsl:value-of select=\"SessionResult/AmplSTTimeImageBase64\"/>\n" +
"					</xsl:attribute>\n" +
"					<xsl:attribute name=\"class\">\n" +
"						imgboxhalf\n" +
"					</xsl:attribute>\n" +
"				</xsl:element>				\n" +
"			</xsl:if>\n" +
"			\n" +
"			<xsl:if test=\"SessionResult/AmplSTHRImageBase64 != '' \">			\n" +
"				<xsl:element name=\"img\">\n" +
"					<xsl:attribute name=\"src\">\n" +
"						<xsl:value-of select=\"SessionResult/AmplSTHRImageBase64\"/>\n" +
"					</xsl:attribute>\n" +
"					<xsl:attribute name=\"class\">\n" +
"						imgboxhalf\n" +
"					</xsl:attribute>\n" +
"				</xsl:element>\n" +
"				<hr/>\n" +
"			</xsl:if>\n" +
"			\n" +
"			<div>\n" +
"				Signal processed in:   <xsl:value-of select=\"SessionResult/TimeComputeResults_ms\"/> ms\n" +
"			</div><br/>\n" +
"                       <div>\n" +
"				<b>Important Notice:</b> Use of the app and site is not intended to be a substitute for professional medical advice, diagnosis, treatment, or prevention of any disease or health condition. If you are concerned about your health, consult a medical specialist immediately. THE APP AND WEB SITE DO NOT OFFER MEDICAL ADVICE.\n" +
"			</div>			<div class=\"FooterColor\">\n" +
"				Copyright \u00a9 2022 Example Company<br/>\n" +
"				contact@company.example\n" +
"			</div>\n" +
"		</div>\n" +
"	</xsl:template>\n" +
"	\n" +
"</xsl:stylesheet>"; 
        
}
